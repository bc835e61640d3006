package br.com.zenmeren.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.MaskFieldUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.Button;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tray > Inutilização: the modal opened as the tray opens it (its context reads the company from the data folder),
 * filled and sent with its button, writes the inutilização XML into PASTA_ENTRADA and closes.
 */
class ModalInutilizacaoControllerTest {

	private static final String CNPJ = "11222333000181";
	private static final String JUSTIFICATIVA = "Numeracao pulada por falha no sistema";

	@TempDir
	Path dados;

	private Path entrada;
	private final List<String> mensagens = new ArrayList<>();

	@BeforeEach
	void iniciar() throws Exception {
		TesteFx.iniciar(dados);
		Files.writeString(dados.resolve("preferencias-" + CNPJ + ".properties"), "NOME=Loja Centro\nAMBIENTE=2\n");
		entrada = Files.createDirectory(dados.resolve("entrada"));
		MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.PASTA_ENTRADA, entrada.toString());
	}

	/**
	 * Opens the modal as the tray does, fills SP, 2025, homologação, series 2, the range and the justification, clicks
	 * Gerar Inutilização and answers OK; true if it closed and said so.
	 */
	private boolean gerar(String modelo, String numeroInicial, String numeroFinal) throws Exception {
		boolean fechou = TesteFx.naFx(() -> {
			ModalInutilizacao modal = new ModalInutilizacao();
			modal.showModalInutilizacao(null);
			ModalInutilizacaoController controller = modal.getController();
			controller.choiceBoxUFEmitente.setValue("SP");
			controller.choiceBoxModelo.setValue(modelo);
			controller.choiceBoxAno.setValue("2025");
			controller.choiceBoxTpAmb.setValue(TIPO_AMBIENTE.HOMOLOGACAO.getTexto());
			controller.tfSerie.setText("2");
			controller.tfNumeroInicial.setText(numeroInicial);
			controller.tfNumeroFinal.setText(numeroFinal);
			controller.taJustificativaInutilizacao.setText(JUSTIFICATIVA);
			TesteFx.responderDialogo("OK", mensagens);
			for (Node node : modal.getScene().getRoot().lookupAll(".button")) {
				if ("Gerar Inutilização".equals(((Button) node).getText())) {
					try {
						((Button) node).fire();
					} catch (RuntimeException e) {
						// Its last step takes the tray icon out of the system tray; xvfb-run has no tray, so
						// SystemTray.getSystemTray() throws there, after the file is written and the modal closed.
						if (!(ExceptionUtils.getRootCause(e) instanceof UnsupportedOperationException)) {
							throw e;
						}
					}
				}
			}
			boolean fechado = !modal.isShowing();
			modal.hide();
			return fechado;
		});
		return fechou && mensagens.size() == 1 && mensagens.get(0).startsWith("Pedido de Inutilização gerado com sucesso!");
	}

	private void assertContem(String xml, String... elementos) {
		for (String elemento : elementos) {
			assertTrue(xml.contains(elemento), elemento + " em " + xml);
		}
	}

	@Test
	void inutilizacaoDeFaixaNFe() throws Exception {
		assertTrue(gerar("NF-e", "101", "110"));

		String xml = Files.readString(entrada.resolve("inut-101.xml"), StandardCharsets.UTF_8);
		assertContem(xml, "<inutNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">", "<tpAmb>2</tpAmb>", "<cUF>35</cUF>",
				"<ano>25</ano>", "<CNPJ>" + CNPJ + "</CNPJ>", "<serie>2</serie>", "<nNFIni>101</nNFIni>",
				"<nNFFin>110</nNFFin>", "<xJust>" + JUSTIFICATIVA + "</xJust>");
	}

	@Test
	void inutilizacaoDeFaixaCTe() throws Exception {
		assertTrue(gerar("CT-e", "500", "520"));

		String xml = Files.readString(entrada.resolve("inutcte2-500-520.xml"), StandardCharsets.UTF_8);
		assertContem(xml, "<infInut Id=\"ID35" + CNPJ + "57002000000500000000520\">", "<tpAmb>2</tpAmb>",
				"<cUF>35</cUF>", "<ano>25</ano>", "<mod>57</mod>", "<serie>2</serie>", "<nCTIni>500</nCTIni>",
				"<nCTFin>520</nCTFin>", "<xJust>" + JUSTIFICATIVA + "</xJust>");
	}

	@Test
	void semEmpresaOFormularioAbreEPedeOEmitente() throws Exception {
		Files.delete(dados.resolve("preferencias-" + CNPJ + ".properties"));

		assertFalse(gerar("NF-e", "101", "110"));

		assertEquals(List.of(MaskFieldUtil.textEmptyField("Emitente")), mensagens);
		try (Stream<Path> arquivos = Files.list(entrada)) {
			assertEquals(0, arquivos.count());
		}
	}
}
