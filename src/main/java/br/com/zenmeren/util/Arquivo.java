package br.com.zenmeren.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;

/**
 * Leitura, gravação e cópia de arquivos. Texto sem charset informado é lido e gravado em UTF-8.
 */
public final class Arquivo {

	private Arquivo() {
	}

	/**
	 * Cria a pasta (diretorio true) ou o arquivo vazio (false), com as pastas acima, se ainda não
	 * existir. Um arquivo null lança IllegalArgumentException.
	 */
	public static void garantirExistencia(File arquivo, boolean diretorio) throws IOException {
		Validate.isTrue(arquivo != null, "Arquivo não informado.");
		if (diretorio) {
			FileUtils.forceMkdir(arquivo);
		} else {
			FileUtils.touch(arquivo);
		}
	}

	public static void salvarArquivo(File arquivo, String conteudo) throws IOException {
		salvarArquivo(arquivo, conteudo, StandardCharsets.UTF_8.name());
	}

	public static void salvarArquivo(File arquivo, String conteudo, String charset) throws IOException {
		FileUtils.write(arquivo, conteudo, charset);
	}

	/**
	 * Se o arquivo já existe, o existente é renomeado para o primeiro nome livre no formato
	 * nome + separador + número + extensão (ex.: "a.txt" vira "a-1.txt"), liberando o nome original.
	 */
	public static void garantirNaoConflito(File arquivo, String separador) throws IOException {
		if (!arquivo.exists()) {
			return;
		}
		String nome = FilenameUtils.getBaseName(arquivo.getName());
		String extensao = FilenameUtils.getExtension(arquivo.getName());
		extensao = extensao.isEmpty() ? "" : "." + extensao;
		File livre;
		int numero = 1;
		do {
			livre = new File(arquivo.getParentFile(), nome + separador + numero++ + extensao);
		} while (livre.exists());
		FileUtils.moveFile(arquivo, livre);
	}

	/**
	 * Uma origem null (seleção cancelada) lança FileNotFoundException.
	 */
	public static void copiarArquivoBinario(File origem, File destino) throws IOException {
		if (origem == null) {
			throw new FileNotFoundException("Arquivo de origem não informado.");
		}
		FileUtils.copyFile(origem, destino);
	}

	public static String getConteudos(File arquivo) throws IOException {
		return FileUtils.readFileToString(arquivo, StandardCharsets.UTF_8);
	}

	/**
	 * Lê o stream inteiro e o fecha.
	 */
	public static String getConteudos(InputStream entrada, String charset) throws IOException {
		try (InputStream in = entrada) {
			return IOUtils.toString(in, charset);
		}
	}

	/**
	 * Abre um recurso do classpath pelo nome (relativo à raiz). Recurso ausente lança
	 * FileNotFoundException.
	 */
	public static InputStream getInputStreamArquivoEmJar(String nome) throws IOException {
		InputStream entrada = Arquivo.class.getClassLoader().getResourceAsStream(nome);
		if (entrada == null) {
			throw new FileNotFoundException("Arquivo não encontrado no pacote da aplicação: " + nome);
		}
		return entrada;
	}

}
