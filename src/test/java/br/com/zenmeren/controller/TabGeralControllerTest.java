/*
 * Drives the Geral tab on the FX thread after TesteFx points the data folder at a temporary
 * directory. Two company preference files and one custom model folder are written first. The trash
 * button of one row is then fired with the confirmation answered "Sim". The test checks the dialog
 * text, which files are left on disk and which table rows are left.
 */
package br.com.zenmeren.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.observables.ObservableFilial;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The trash button of the company table on the Geral tab, loaded as the program loads it.
 */
class TabGeralControllerTest {

	@TempDir
	Path pasta;

	@AfterEach
	void limpar() {
		// Resets the static data folder so the temporary directory does not carry over into other
		// test classes.
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void removerApagaOArquivoEOsModelosDaEmpresa() throws Exception {
		TesteFx.iniciar(pasta);
		Path arquivo = pasta.resolve("preferencias-11222333000181.properties");
		Files.writeString(arquivo, "NOME=LOJA CENTRO\n");
		Path outra = pasta.resolve("preferencias-44555666000172.properties");
		Files.writeString(outra, "NOME=LOJA NORTE\n");
		Path modelo = pasta.resolve("dames/11222333000181/danfe-custom.jasper");
		Files.createDirectories(modelo.getParent());
		Files.writeString(modelo, "jasper");

		List<String> mensagens = new ArrayList<>();
		List<?> restantes = TesteFx.naFx(() -> {
			TelaGeralFx tela = new TelaGeralFx();
			// The row is found by equality with a filial built from only the CNPJ. This works only
			// if ObservableFilial equality ignores the other arguments. A missing row gives -1,
			// and botaoDaLinha then throws.
			int linha = tela.tabela().getItems().indexOf(new ObservableFilial(null, "11222333000181", 0, null));
			// The answer is set up before fire so it is in place when the confirmation shows. Each
			// dialog text shown is added to mensagens.
			TesteFx.responderDialogo("Sim", mensagens);
			tela.botaoDaLinha("Remover", linha).fire();
			// Copies the items before the stage closes, so the returned rows do not depend on the
			// table afterwards.
			List<?> itens = new ArrayList<>(tela.tabela().getItems());
			tela.fechar();
			return itens;
		});

		assertEquals(List.of("Deseja realmente remover essa Filial?"), mensagens);
		assertFalse(Files.exists(arquivo));
		assertFalse(Files.exists(modelo.getParent()));
		assertTrue(Files.exists(outra));
		assertEquals("[44.555.666/0001-72]", restantes.toString());
	}
}
