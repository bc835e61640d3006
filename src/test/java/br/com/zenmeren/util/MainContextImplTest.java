package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.observables.ObservableFilial;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MainContextImpl on a data folder of its own: the filiais come from the preferencias-&lt;cnpj&gt; files only.
 */
class MainContextImplTest {

	@TempDir
	Path pasta;

	@BeforeEach
	void apontarPastaDeDados() {
		TesteFx.apontarPastaDados(pasta);
	}

	@AfterEach
	void restaurarPastaDeDados() {
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void filiaisLidasDosArquivosDeCnpj() throws IOException {
		escrever("preferencias-11222333000181.properties", "NOME=Loja Centro\nAMBIENTE=1\n");
		escrever("preferencias-44555666000172.properties", "NOME=Loja Norte\nAMBIENTE=2\n");
		escrever("preferencias-impressora.properties", "NOME=Impressora\nAMBIENTE=1\n");

		MainContextImpl contexto = new MainContextImpl(false);

		Map<String, ObservableFilial> porCnpj = new TreeMap<>();
		for (ObservableFilial filial : contexto.getFiliais()) {
			porCnpj.put(filial.getCnpj(), filial);
		}
		assertEquals(2, contexto.getFiliais().size());
		assertEquals("[11222333000181, 44555666000172]", porCnpj.keySet().toString());
		assertEquals("Loja Centro", porCnpj.get("11222333000181").getNome());
		assertEquals("Produção", porCnpj.get("11222333000181").getAmbiente());
		assertEquals("Loja Norte", porCnpj.get("44555666000172").getNome());
		assertEquals("Homologação", porCnpj.get("44555666000172").getAmbiente());
		assertEquals("NOME=Loja Norte\nAMBIENTE=2\n", porCnpj.get("44555666000172").getConfig().getValue());
	}

	private void escrever(String nome, String conteudo) throws IOException {
		FileUtils.write(new File(pasta.toFile(), nome), conteudo, StandardCharsets.UTF_8);
	}
}
