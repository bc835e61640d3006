/*
 * Opens the main window with SAT enabled and an activation code, then drives the SAT tab on the FX
 * thread. The first test selects whichever architecture is not already chosen. It expects Salvar
 * to fail for an empty model, then picks the last model and expects its enum name and the
 * architecture flag to be stored. The second test adds two POS devices, then tries a third whose
 * identification repeats the second. It expects a refusal message and the table ids unchanged.
 */
package br.com.zenmeren.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.MaskFieldUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SAT tab of the main window (SAT on): Salvar stores the model chosen for the architecture, and the table of POS
 * devices refuses a repeated identification.
 */
class TabSATControllerTest {

	@TempDir
	Path pasta;

	private JanelaPrincipal janela;
	private TabSATController sat;

	@BeforeEach
	void abrir() throws Exception {
		janela = JanelaPrincipal.abrir(pasta, "ID_CLIENTE=Caixa 1\nHABILITAR_INTEGRACAO_SAT=true\nCODIGO_ATIVACAO_SAT=123456\nCNPJ_SOFTWARE_HOUSE=09553244000176\n"
				+ "URL_FILA_CENTRAL=http\\://127.0.0.1\\:1\nHTTP_USUARIO=loja\nHTTP_SENHA=segredo\n");
		sat = janela.controlador(TabSATController.class);
	}

	@AfterEach
	void limpar() {
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void outraArquiteturaPedeOModeloESalvaOEscolhido() throws Exception {
		TesteFx.naFx(() -> {
			(sat.rbArquitetura64.isSelected() ? sat.rbArquitetura32 : sat.rbArquitetura64).setSelected(true);
			return null;
		});

		assertEquals(List.of(MaskFieldUtil.textEmptyField("Modelo do SAT")), janela.salvar());
		assertNull(janela.preferencias().getProperty("DLL_INTEGRACAO_SAT"));

		String modelo = TesteFx.naFx(() -> {
			sat.choiceBoxModelo.getSelectionModel().selectLast();
			// name() gives the enum constant's name, which is the value DLL_INTEGRACAO_SAT is
			// expected to hold after the save.
			return sat.choiceBoxModelo.getValue().name();
		});
		assertEquals(List.of("As configurações foram salvas com sucesso!"), janela.salvar());
		assertEquals(modelo, janela.preferencias().getProperty("DLL_INTEGRACAO_SAT"));
		assertEquals(String.valueOf(sat.rbArquitetura64.isSelected()), janela.preferencias().getProperty("ARQUITETURA_AMBIENTE_X64"));
	}

	@Test
	void identificacaoRepetidaRecusadaSemMudarALinhaEscolhida() throws Exception {
		List<String> mensagens = TesteFx.naFx(() -> {
			adicionar("A1", "Caixa um", "S1");
			adicionar("A2", "Caixa dois", "S2");
			// A row clicked (not edited) and given the other row's identification.
			sat.tablePos.getSelectionModel().select(0);
			List<String> respostas = new ArrayList<>();
			// The OK answer is set up before the third add, because the refusal is shown as a
			// dialog during that click; the texts shown go into respostas.
			JanelaPrincipal.responder(respostas, "OK");
			adicionar("A2", "Caixa um", "S1");
			return respostas;
		});

		assertEquals(List.of("Já existe um dispositivo POS cadastrado com essas informações."), mensagens);
		// The ids stay A1 and A2 in that order: the refused add neither replaced the selected row
		// 0 nor added a row.
		assertEquals(List.of("A1", "A2"), TesteFx.naFx(() -> sat.tablePos.getItems().stream().map(pos -> pos.getId())
				.collect(Collectors.toList())));
	}

	/** Fills the device fields and clicks Adicionar (on the FX thread). */
	private void adicionar(String identificacao, String descricao, String serial) {
		sat.tfIdentificacao.setText(identificacao);
		sat.tfDescricao.setText(descricao);
		sat.tfSerial.setText(serial);
		sat.btnNovaRegraImpressaoActionPerformed(new ActionEvent());
	}
}
