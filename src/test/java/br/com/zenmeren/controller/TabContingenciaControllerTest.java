/*
 * Opens the main window with JanelaPrincipal.abrir on a temporary folder whose default preferences
 * enable NF-e and set a central server address and credentials, then takes the Contingência tab
 * controller from it. Each test changes the tab's fields inside TesteFx.naFx, calls janela.salvar,
 * which returns the dialog messages shown, and reads the saved preferences and janela.contexto
 * back. escolherContingenciaNFe registers the dialog answer before it changes the NF-e emission
 * type, since the change asks for confirmation.
 */
package br.com.zenmeren.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.me.util.MTPConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Contingência tab of the main window: choosing a contingency type asks first, Salvar needs a justification of at
 * least 15 characters for it, and a saved contingency turns MainContext.isContingenciaAtivada() on.
 */
class TabContingenciaControllerTest {

	/** Exactly 15 characters, the least that is accepted. */
	private static final String JUSTIFICATIVA = "falha na sefaz!";

	/**
	 * JUnit makes a new folder per test, so each test starts from the same preferences.
	 */
	@TempDir
	Path pasta;

	private JanelaPrincipal janela;
	private TabContingenciaController contingencia;

	@BeforeEach
	void abrir() throws Exception {
		janela = JanelaPrincipal.abrir(pasta, "ID_CLIENTE=Caixa 1\nMODULO_ATIVO_EMISSAO_NFE=true\n"
				+ "URL_FILA_CENTRAL=http\\://127.0.0.1\\:1\nHTTP_USUARIO=loja\nHTTP_SENHA=segredo\n");
		contingencia = janela.controlador(TabContingenciaController.class);
	}

	@AfterEach
	void limpar() {
		// MTPConfig keeps its root folder statically; clearing it stops later tests from reading
		// this deleted folder.
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void contingenciaValidaESalvaEAtivada() throws Exception {
		List<String> mensagens = escolherContingenciaNFe("Sim");
		assertEquals(1, mensagens.size());
		assertTrue(mensagens.get(0).startsWith("Emissão em Contingência."), mensagens.toString());
		TesteFx.naFx(() -> {
			contingencia.taJustificativaContingenciaNFe.setText(JUSTIFICATIVA);
			return null;
		});
		// Choosing the type and typing the justification do not turn contingency on; only salvar
		// does.
		assertFalse(janela.contexto.isContingenciaAtivada().get());

		assertEquals(List.of("As configurações foram salvas com sucesso!"), janela.salvar());

		Properties salvas = janela.preferencias();
		// The first contingency type of NF-e is stored as FS.
		assertEquals("FS", salvas.getProperty("TIPO_EMISSAO_ATIVO"));
		assertEquals(JUSTIFICATIVA, salvas.getProperty("CONTINGENCIA_JUSTIFICATIVA"));
		assertTrue(janela.contexto.isContingenciaAtivada().get());
	}

	@Test
	void justificativaCurtaFalhaValidacao() throws Exception {
		escolherContingenciaNFe("Sim");
		TesteFx.naFx(() -> {
			// 14 characters are too short.
			contingencia.taJustificativaContingenciaNFe.setText("falha na sefaz");
			return null;
		});

		List<String> mensagens = janela.salvar();

		assertEquals(1, mensagens.size());
		assertTrue(mensagens.get(0).startsWith("Informe uma justificativa com pelo menos 15 caracteres"), mensagens.toString());
		// The message names the document it refers to, NF-e.
		assertTrue(mensagens.get(0).endsWith("NF-e"), mensagens.toString());
		// A failed validation writes nothing, so the emission type stays absent from the file.
		assertNull(janela.preferencias().getProperty("TIPO_EMISSAO_ATIVO"));
		assertFalse(janela.contexto.isContingenciaAtivada().get());
	}

	@Test
	void minutosDeNotificacaoSalvosSemContingenciaAutomatica() throws Exception {
		// Deleting all the text puts back the least value, 1.
		assertEquals("1", TesteFx.naFx(() -> {
			contingencia.tfMinutosNotificacao.setText("");
			// The text is read back in the same FX call, which shows the field puts back 1 at
			// once.
			return contingencia.tfMinutosNotificacao.getText();
		}));
		TesteFx.naFx(() -> {
			contingencia.tfMinutosNotificacao.setText("15");
			return null;
		});

		assertEquals(List.of("As configurações foram salvas com sucesso!"), janela.salvar());

		Properties salvas = janela.preferencias();
		// Changing only the notification minutes leaves automatic contingency off.
		assertEquals("false", salvas.getProperty("ATIVAR_CONTINGENCIA_AUTOMATICAMENTE"));
		assertEquals("15", salvas.getProperty("MINUTOS_NOTIFICAR_CONTINGENCIA_ATIVADA"));
	}

	@Test
	void intervaloIncrementalVazioFalhaValidacao() throws Exception {
		TesteFx.naFx(() -> {
			// Incremental NFC-e contingency with a valid justification but an empty minimum
			// interval, so the interval check alone refuses the save.
			contingencia.rbContingenciaIncrementalNfce.fire();
			contingencia.taContingenciaIncrementalNfce.setText(JUSTIFICATIVA);
			contingencia.tfIntervaloMinimoIncremental.setText("");
			return null;
		});

		List<String> mensagens = janela.salvar();

		assertEquals(1, mensagens.size());
		assertTrue(mensagens.get(0).startsWith("Informe um tempo mínimo de acionamento automático"), mensagens.toString());
		// Refused, the incremental setting is not written.
		assertNull(janela.preferencias().getProperty("ATIVAR_CONTINGENCIA_INCREMENTAL"));
	}

	@Test
	void confirmacaoRecusadaVoltaParaEmissaoNormal() throws Exception {
		// Answering Cancelar to the confirmation undoes the choice.
		escolherContingenciaNFe("Cancelar");

		// Back on the first item, normal emission.
		assertEquals(0, contingencia.choiceBoxTpEmissNFe.getSelectionModel().getSelectedIndex());
	}

	/** Picks the first contingency type of NF-e (FS) as a user would, answering the confirmation with the button given. */
	private List<String> escolherContingenciaNFe(String resposta) throws Exception {
		return TesteFx.naFx(() -> {
			List<String> mensagens = new ArrayList<>();
			// Must come before the selection: the confirmation dialog is answered within the same
			// FX call, and the list holds its text when returned.
			JanelaPrincipal.responder(mensagens, resposta);
			// Index 0 is normal emission, so 1 is the first contingency type.
			contingencia.choiceBoxTpEmissNFe.getSelectionModel().select(1);
			return mensagens;
		});
	}
}
