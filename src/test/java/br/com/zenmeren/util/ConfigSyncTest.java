/*
 * Runs ConfigSync on a temporary folder. Each test starts from a data folder holding a system
 * file, the default preferences and one company's preferences. It then builds a PerifericoDTO from
 * them or writes a DTO's configs in their place, checking file names, contents and the bkp_ folder
 * left beside the data folder.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.config.dto.PerifericoDTO;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PreferencesUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ConfigSync on local folders: montarDTO reads the preference files, salvarConfiguracaoLocal swaps them for a DTO's.
 */
class ConfigSyncTest {

	@TempDir
	Path raiz;

	private File dados;

	@BeforeEach
	void criarPastaDeDados() throws IOException {
		// The data folder sits inside the temporary root, so the backup that
		// salvarConfiguracaoLocal creates beside it can be listed from raiz.
		dados = new File(raiz.toFile(), "dados");
		TesteFx.apontarPastaDados(dados.toPath());
		escrever(dados, "sistema.properties", "SISTEMA=1\n");
		escrever(dados, "preferencias-padrao.properties", "HTTP_USUARIO=usuario1\nINSTANCIA_IDENTIFICACAO_UNICA=id-1\nID_CLIENTE=Cliente 1\n");
		escrever(dados, "preferencias-11222333000181.properties", "NOME=Antiga\n");
	}

	@AfterEach
	void restaurarPastaDeDados() {
		// Clears the root folder set in criarPastaDeDados, so later tests do not keep reading this
		// temporary folder.
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void montarDTOLeOsArquivosDePreferencias() throws IOException {
		// Added only here: a key comes from the file name, so "preferencias-impressora.properties"
		// gives "impressora".
		escrever(dados, "preferencias-impressora.properties", "IMPRESSORA=x\n");

		PerifericoDTO dto = new ConfigSync().montarDTO(new PreferencesUtil());

		// The name comes from ID_CLIENTE and the id from INSTANCIA_IDENTIFICACAO_UNICA in the
		// default preferences.
		assertEquals("Cliente 1", dto.getNome());
		assertEquals("id-1", dto.getIdUnico());
		// The TreeMap sorts the keys so the text does not hang on map order; sistema.properties
		// gives no key.
		assertEquals("[11222333000181, impressora, padrao]", new TreeMap<>(dto.getConfigs()).keySet().toString());
		assertEquals("NOME=Antiga\n", dto.getConfigs().get("11222333000181"));
		assertEquals("IMPRESSORA=x\n", dto.getConfigs().get("impressora"));
	}

	@Test
	void salvarTrocaOsArquivosPelosDoDTO() throws IOException {
		new ConfigSync().salvarConfiguracaoLocal(dados, dto("44555666000172", "NOME=Nova\n"));

		// Both old preference files are gone, default included, since the DTO has no "padrao"
		// entry; sistema.properties stays.
		assertEquals("[preferencias-44555666000172.properties, sistema.properties]", nomes(dados));
		assertEquals("NOME=Nova\n", ler(new File(dados, "preferencias-44555666000172.properties")));
		assertEquals("SISTEMA=1\n", ler(new File(dados, "sistema.properties")));
	}

	@Test
	void salvarGuardaAPastaAntigaNoBackup() throws IOException {
		new ConfigSync().salvarConfiguracaoLocal(dados, dto("44555666000172", "NOME=Nova\n"));

		File[] irmas = raiz.toFile().listFiles((dir, nome) -> !nome.equals("dados"));
		assertEquals(1, irmas.length);
		assertTrue(irmas[0].getName().startsWith("bkp_"));
		// Only the replaced preference files are backed up, not sistema.properties.
		assertEquals("[preferencias-11222333000181.properties, preferencias-padrao.properties]", nomes(irmas[0]));
		assertEquals("NOME=Antiga\n", ler(new File(irmas[0], "preferencias-11222333000181.properties")));
	}

	@Test
	void salvarRecusaChaveQueSaiDaPasta() throws IOException {
		IOException erro = assertThrows(IOException.class,
				() -> new ConfigSync().salvarConfiguracaoLocal(dados, dto("a/../../x", "X=1\n")));

		assertEquals("Nome de configuracao invalido: a/../../x", erro.getMessage());
		assertFalse(new File(raiz.toFile(), "x.properties").exists());
		assertEquals("[preferencias-11222333000181.properties, preferencias-padrao.properties, sistema.properties]", nomes(dados));
		// Nothing is moved or backed up before the key is refused.
		assertEquals(0, raiz.toFile().list((dir, nome) -> nome.startsWith("bkp_")).length);
	}

	private static PerifericoDTO dto(String chave, String conteudo) {
		PerifericoDTO dto = new PerifericoDTO();
		dto.getConfigs().put(chave, conteudo);
		return dto;
	}

	private static String nomes(File pasta) {
		// File.list gives no set order, so it is sorted; the folder must exist or list returns
		// null.
		String[] nomes = pasta.list();
		Arrays.sort(nomes);
		return Arrays.toString(nomes);
	}

	private static String ler(File arquivo) throws IOException {
		return FileUtils.readFileToString(arquivo, StandardCharsets.UTF_8);
	}

	private static void escrever(File pasta, String nome, String conteudo) throws IOException {
		// FileUtils.write creates missing parent folders, so the first call also creates the data
		// folder.
		FileUtils.write(new File(pasta, nome), conteudo, StandardCharsets.UTF_8);
	}
}
