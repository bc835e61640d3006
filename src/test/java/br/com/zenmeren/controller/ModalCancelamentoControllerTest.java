/*
 * Tests the cancellation modal of the tray end to end on the FX thread: it is opened as the tray
 * opens it, filled, sent with its Gerar Cancelamento button, and its OK dialog is answered. A
 * valid key makes it write an event request file into PASTA_ENTRADA and close; an invalid one
 * leaves it open with a message and writes nothing. Keys are built here with their check digit, so
 * a key can be made valid or broken on purpose. The event date varies with the clock, so it is
 * replaced by a placeholder before the file is compared.
 */
package br.com.zenmeren.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.util.MTPConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tray > Cancelamento: the modal opened as the tray opens it, filled and sent with its button, writes the cancel event
 * request into PASTA_ENTRADA and closes, or only shows its message.
 */
class ModalCancelamentoControllerTest {

	private static final String CNPJ = "11222333000181";
	/**
	 * Free of semicolons and line breaks, so it should appear unchanged in the NF-e record.
	 */
	private static final String JUSTIFICATIVA = "Erro de digitacao no pedido do cliente";
	/** The date of the event as Data.formatarDataAtualWithTimezone writes it. */
	private static final String DATA = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d";

	@TempDir
	Path dados;

	private Path entrada;

	@BeforeEach
	void iniciar() throws Exception {
		// Starts JavaFX, which the modal needs, and points the data folder at this test's folder.
		TesteFx.iniciar(dados);
		entrada = Files.createDirectory(dados.resolve("entrada"));
		MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.PASTA_ENTRADA, entrada.toString());
	}

	/** SP, 2024-12, the CNPJ, the model, series 1, the number, tpEmis 1, cNF 12345678 and the mod-11 digit. */
	private static String chave(String modelo, int numero) {
		// Two digits, four, fourteen, two, three, nine, one and eight make 43 digits, so the check
		// digit makes 44.
		String base = "352412" + CNPJ + modelo + "001" + String.format("%09d", numero) + "1" + "12345678";
		int soma = 0;
		int peso = 2;
		// Weights run 2 to 9 from the rightmost digit, then start again at 2.
		for (int i = base.length() - 1; i >= 0; i--) {
			soma += (base.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int resto = soma % 11;
		// Remainders 0 and 1 give digit 0, and remainder 4 gives 11 - 4 = 7.
		return base + (resto < 2 ? 0 : 11 - resto);
	}

	/** Opens the modal as the tray does, fills it, clicks Gerar Cancelamento and answers OK; true if it closed. */
	private boolean gerar(TIPO_AMBIENTE ambiente, String chave, List<String> mensagens) throws Exception {
		return gerar(ambiente, chave, JUSTIFICATIVA, mensagens);
	}

	private boolean gerar(TIPO_AMBIENTE ambiente, String chave, String justificativa, List<String> mensagens) throws Exception {
		return TesteFx.naFx(() -> {
			ModalCancelamento modal = new ModalCancelamento();
			modal.showModalCancelamento();
			ModalCancelamentoController controller = modal.getController();
			controller.choiceBoxTpAmb.setValue(ambiente.getTexto());
			controller.tfChaveAcesso.setText(chave);
			controller.taJustificativaCancelamento.setText(justificativa);
			// Set up before the click, so the OK answer is waiting when the dialog opens.
			TesteFx.responderDialogo("OK", mensagens);
			for (Node node : modal.getScene().getRoot().lookupAll(".button")) {
				if ("Gerar Cancelamento".equals(((Button) node).getText())) {
					((Button) node).fire();
				}
			}
			// The modal only closes after a successful send, so this tells success from a rejected
			// key.
			boolean fechou = !modal.isShowing();
			// Hides the modal either way, so a rejected attempt does not leave it open.
			modal.hide();
			return fechou;
		});
	}

	@Test
	void cancelamentoNFeGravaPedidoDeEvento() throws Exception {
		String chave = chave("55", 1234);
		List<String> mensagens = new ArrayList<>();

		assertTrue(gerar(TIPO_AMBIENTE.HOMOLOGACAO, chave, mensagens));

		assertEquals(1, mensagens.size(), mensagens.toString());
		assertTrue(mensagens.get(0).startsWith("Pedido de Cancelamento gerado com sucesso!"), mensagens.toString());
		// The NF-e request file is named after the key with -ped-evt.txt.
		String conteudo = Files.readString(entrada.resolve(chave + "-ped-evt.txt"), StandardCharsets.UTF_8);
		// HOMOLOGACAO appears as 2 after the 35 for SP, and the justification ends the 3100
		// record.
		assertEquals("0000;1.00;EVENTO\r\n"
				+ "1000;1\r\n"
				+ "2000;1.00\r\n"
				+ "2100;ID110111" + chave + "01;35;2;" + CNPJ + ";" + chave + ";<data>;110111;1;1.00\r\n"
				+ "3100;1.00;Cancelamento;;" + JUSTIFICATIVA + "\r\n"
				+ "Fim\r\n", conteudo.replaceAll(DATA, "<data>"));
	}

	@Test
	void cancelamentoCTeGravaPedidoDeEventoCTe() throws Exception {
		String chave = chave("57", 777);

		// Typed with a semicolon and a line break, which would split the record.
		assertTrue(gerar(TIPO_AMBIENTE.PRODUCAO, chave, "cliente desistiu;\npedido em duplicidade", new ArrayList<>()));

		// CT-e uses its own suffix and a three-record layout at version 3.00.
		String conteudo = Files.readString(entrada.resolve(chave + "-ped-evt-cte.txt"), StandardCharsets.UTF_8);
		// PRODUCAO is written as 1, and the semicolon and line break of the typed text collapse
		// into a single space.
		assertEquals("0000;3.00;EVENTO\r\n"
				+ "1000;ID110111" + chave + "01;35;1;" + CNPJ + ";" + chave + ";<data>;110111;1\r\n"
				+ "2000;3.00;Cancelamento;;cliente desistiu pedido em duplicidade\r\n", conteudo.replaceAll(DATA, "<data>"));
	}

	@Test
	void chaveComDigitoErradoNaoGravaNada() throws Exception {
		String chave = chave("55", 1234);
		// Adds one to the last digit, wrapping 9 to 0, so the check digit always differs from the
		// right one.
		String errada = chave.substring(0, 43) + (char) ('0' + (chave.charAt(43) - '0' + 1) % 10);
		List<String> mensagens = new ArrayList<>();

		// The modal stays open because the key is rejected.
		assertFalse(gerar(TIPO_AMBIENTE.PRODUCAO, errada, mensagens));

		assertEquals(List.of("A Chave de Acesso informada é inválida"), mensagens);
		// An empty folder proves the rejected key wrote no file.
		try (var arquivos = Files.list(entrada)) {
			assertEquals(0, arquivos.count());
		}
	}
}
