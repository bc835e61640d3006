/*
 * Tests the main window's header, the Geral tab and the bottom Salvar button on preferences where
 * only the NF-e module is on. Salvar first asks for confirmation; Cancelar writes nothing, while
 * Sim validates and writes the file, then updates the header label. Ticking or clearing module
 * boxes changes the tabs of TabPaneGeralController and the sections of TabConfiguracoesController
 * immediately, without saving. Each test opens its own window on a fresh temporary folder and
 * clears the MTPConfig root afterwards.
 */
package br.com.zenmeren.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.me.util.MTPConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.event.ActionEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window: the header and the Geral tab load from preferencias-padrao.properties, Salvar asks, validates and
 * writes back, and the module check boxes add and remove tabs and sections at once.
 */
class DFeClientControllerTest {

	/**
	 * Only MODULO_ATIVO_EMISSAO_NFE is true, which sets the tabs and sections the module test
	 * starts from; \\: becomes a plain colon once Properties loads it.
	 */
	private static final String PREFERENCIAS = "ID_CLIENTE=Caixa 1\nMODULO_ATIVO_EMISSAO_NFE=true\n"
			+ "URL_FILA_CENTRAL=http\\://127.0.0.1\\:1\nHTTP_USUARIO=loja\nHTTP_SENHA=segredo\n";

	@TempDir
	Path pasta;

	private JanelaPrincipal janela;
	private TabGeralController geral;

	@BeforeEach
	void abrir() throws Exception {
		// Window and Geral controller are rebuilt for every test, so state changed in one test
		// does not reach the next.
		janela = JanelaPrincipal.abrir(pasta, PREFERENCIAS);
		geral = janela.controlador(TabGeralController.class);
	}

	@AfterEach
	void limpar() {
		// Drops the root JanelaPrincipal pointed at this test's folder.
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void salvarGravaNomeEModulos() throws Exception {
		DFeClientController principal = janela.controlador(DFeClientController.class);
		assertEquals("Caixa 1", principal.lblNomeInstalacao.getText());
		assertEquals("Caixa 1", geral.tfNomeInstalacao.getText());
		assertTrue(geral.cbEmissaoNFe.isSelected());
		assertFalse(geral.cbEmissaoNFCe.isSelected());

		// The single responder answers only the confirmation, so only its question is collected.
		List<String> mensagens = new ArrayList<>();
		TesteFx.naFx(() -> {
			geral.tfNomeInstalacao.setText("Caixa Central");
			geral.cbEmissaoNFe.setSelected(false);
			geral.cbEmissaoNFCe.setSelected(true);
			// Answered Cancelar: nothing is written.
			JanelaPrincipal.responder(mensagens, "Cancelar");
			janela.botao("Salvar").fire();
			return null;
		});
		assertEquals(List.of("Tem certeza que deseja salvar as configurações?"), mensagens);
		// Cancelar leaves the file as loaded.
		assertEquals("Caixa 1", janela.preferencias().getProperty("ID_CLIENTE"));

		// The form still holds the edits of the cancelled attempt, so this save writes them.
		assertEquals(List.of("As configurações foram salvas com sucesso!"), janela.salvar());
		Properties salvas = janela.preferencias();
		assertEquals("Caixa Central", salvas.getProperty("ID_CLIENTE"));
		assertEquals("false", salvas.getProperty("MODULO_ATIVO_EMISSAO_NFE"));
		assertEquals("true", salvas.getProperty("MODULO_ATIVO_EMISSAO_NFCE"));
		// The key is absent from PREFERENCIAS yet written as 1000, so saving also stores this
		// value when the form does not change it.
		assertEquals("1000", salvas.getProperty("FILA_HTTP_DELAY_IF_EMPTY"));
		// The header label follows the saved name only after a successful save.
		assertEquals("Caixa Central", principal.lblNomeInstalacao.getText());
	}

	@Test
	void nomeEmBrancoImpedeSalvar() throws Exception {
		TesteFx.naFx(() -> {
			// Limpar leaves the installation name blank, as the validation message below shows.
			geral.handleLimpar(new ActionEvent());
			return null;
		});

		List<String> mensagens = janela.salvar();

		assertEquals(1, mensagens.size());
		assertTrue(mensagens.get(0).contains("Nome da Instalação"), mensagens.toString());
		assertEquals("Caixa 1", janela.preferencias().getProperty("ID_CLIENTE"));
	}

	@Test
	void moduloLigaEDesligaAbasESecoes() throws Exception {
		TabPaneGeralController abas = janela.controlador(TabPaneGeralController.class);
		TabConfiguracoesController configuracoes = janela.controlador(TabConfiguracoesController.class);
		// With only NF-e on, these three tabs show and SAT does not.
		assertTrue(abas.tabPaneGeral.getTabs().containsAll(List.of(abas.abaIntegracao, abas.abaImpressao, abas.abaContingencia)));
		assertFalse(abas.tabPaneGeral.getTabs().contains(abas.abaSAT));
		assertTrue(configuracoes.tabConfiguracoes.getPanes().containsAll(List.of(configuracoes.tpConversores,
				configuracoes.tpResponsavelTecnico, configuracoes.tpArquivamento, configuracoes.tpDFeSequence)));
		assertFalse(configuracoes.tabConfiguracoes.getPanes().contains(configuracoes.tpRecebimento));

		TesteFx.naFx(() -> {
			geral.cbEmissaoNFe.setSelected(false);
			return null;
		});
		// Clearing NF-e leaves two tabs, and the sections shrink to Rede and Processamento in that
		// order.
		assertEquals(2, abas.tabPaneGeral.getTabs().size());
		assertEquals(List.of(configuracoes.tpRede, configuracoes.tpProcessamento), configuracoes.tabConfiguracoes.getPanes());

		// NF-e, SAT and Recebimento on give seven sections: Rede, Processamento and the five
		// listed below.
		TesteFx.naFx(() -> {
			geral.cbEmissaoNFe.setSelected(true);
			geral.cbEmissaoSAT.setSelected(true);
			geral.cbRecebimentoDFe.setSelected(true);
			return null;
		});
		assertTrue(abas.tabPaneGeral.getTabs().containsAll(List.of(abas.abaIntegracao, abas.abaImpressao, abas.abaContingencia,
				abas.abaSAT)));
		// Every section but Armazenamento, which stays off.
		assertEquals(7, configuracoes.tabConfiguracoes.getPanes().size());
		assertTrue(configuracoes.tabConfiguracoes.getPanes().containsAll(List.of(configuracoes.tpConversores,
				configuracoes.tpResponsavelTecnico, configuracoes.tpArquivamento, configuracoes.tpDFeSequence,
				configuracoes.tpRecebimento)));
	}
}
