package br.com.zenmeren.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.enums.TIPO_IMPRESSAO;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.RegraObsContWrapper;

import java.nio.file.Path;
import java.util.List;

import javafx.event.ActionEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Impressão tab of the main window: print rules per ObsCont on a DLL printer, added through the rule form and
 * stored by Salvar in the ObsCont list.
 */
class TabImpressaoControllerTest {

	@TempDir
	Path pasta;

	@AfterEach
	void limpar() {
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void regrasPorObsContGravadasNaLista() throws Exception {
		JanelaPrincipal janela = JanelaPrincipal.abrir(pasta, "ID_CLIENTE=Caixa 1\nMODULO_ATIVO_EMISSAO_NFE=true\n"
				+ "URL_FILA_CENTRAL=http\\://127.0.0.1\\:1\nHTTP_USUARIO=loja\nHTTP_SENHA=segredo\n");
		TabImpressaoController impressao = janela.controlador(TabImpressaoController.class);
		PanelRegrasImpressaoDllObsContController regras = janela.controlador(PanelRegrasImpressaoDllObsContController.class);
		TesteFx.naFx(() -> {
			impressao.cbImprimirAutomaticamente.setSelected(true);
			impressao.rbImpressaoViaDll.setSelected(true);
			impressao.rbImpressoraDiferenteViaDllObsCont.setSelected(true);
			// "LOJA1" is a part of "LOJA10", the rule added before it. The form is filled as a row's edit button does.
			for (String obsCont : List.of("LOJA10", "LOJA1")) {
				regras.preencherFormRegra(new RegraObsContWrapper(TIPO_IMPRESSAO.NORMAL.getNome(), "Caixa", "USB", "", 1, obsCont));
				regras.btnNovaRegraImpressaoActionPerformed(new ActionEvent());
			}
			return null;
		});

		assertEquals(List.of("As configurações foram salvas com sucesso!"), janela.salvar());
		assertEquals("LOJA10,LOJA1", janela.preferencias().getProperty("IMPRESSAO_MULTIPLA_LISTA_OBSCONT"));
	}
}
