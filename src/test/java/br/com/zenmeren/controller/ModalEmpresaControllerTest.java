/*
 * Drives the company modal through TelaGeralFx on a fresh temporary folder that TesteFx.iniciar
 * makes the data folder, then checks what was written to disk and to the company table. Each test
 * first registers the modal actions with TelaGeralFx.noModal and only then fires the button that
 * opens the modal, so the actions are in place when it appears. TelaGeralFx.verificar is called
 * after the FX call returns and before any assertion. The helpers ler and arquivosDePreferencias
 * read the folder back, and fechar resets the shared root folder after each test.
 */
package br.com.zenmeren.controller;

import static br.com.zenmeren.controller.TelaGeralFx.botaoDoModal;
import static br.com.zenmeren.controller.TelaGeralFx.no;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.TokenModel;
import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.observables.ObservableFilial;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The company modal as the Geral tab opens it (Nova Empresa, edit gear), on a data folder of the test with NF-e and
 * NFC-e on: what it writes to preferencias-&lt;cnpj&gt;.properties and what it reads back.
 */
class ModalEmpresaControllerTest {

	/**
	 * Accepted as a valid number by the modal, and also part of the file name
	 * preferencias-<CNPJ>.properties that ler opens.
	 */
	private static final String CNPJ = "11222333000181";

	/**
	 * JUnit makes a new folder for each test, so files written by one test never show up in
	 * another.
	 */
	@TempDir
	Path pasta;

	private TelaGeralFx tela;

	@BeforeEach
	void iniciar() throws IOException {
		TesteFx.iniciar(pasta);
		// The default preferences switch both emission modules on, and they must exist before any
		// TelaGeralFx is built.
		Files.writeString(pasta.resolve("preferencias-padrao.properties"),
				"MODULO_ATIVO_EMISSAO_NFE=true\nMODULO_ATIVO_EMISSAO_NFCE=true\n");
	}

	@AfterEach
	void fechar() throws Exception {
		// A test that fails before building the screen leaves tela null, so there is nothing to
		// close.
		if (tela != null) {
			TesteFx.naFx(() -> {
				tela.fechar();
				return null;
			});
		}
		// MTPConfig keeps its root folder statically, so clearing it stops the next test class
		// from reading this deleted temporary folder.
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void novaEmpresaGravaNomeAmbienteCertificadoETokens() throws Exception {
		// The same date goes into the picker and into the expected TokenModel, as midnight in the
		// default time zone.
		LocalDate cadastro = LocalDate.of(2026, 3, 10);
		List<String> mensagens = new ArrayList<>();
		TesteFx.naFx(() -> {
			tela = new TelaGeralFx();
			TelaGeralFx.noModal(() -> {
				TextField nome = no("txtNome");
				// Typed in lower case on purpose: the saved NOME is checked in upper case.
				nome.setText("loja centro ltda");
				TextField cnpj = no("txtCnpj");
				cnpj.setText(CNPJ);
				((RadioButton) no("rbProducao")).setSelected(true);
				((RadioButton) no("rbCertificadoLocal")).setSelected(true);
				((TextField) no("txtPathCertificado")).setText("/certificados/loja.pfx");
				((TextField) no("txtSenhaCertificado")).setText("segredo");
				ChoiceBox<String> uf = no("cbUF");
				uf.setValue("SP");
				((TextField) no("txtSeq")).setText("1");
				((TextField) no("txtToken")).setText("CSC-DA-LOJA");
				ChoiceBox<String> ambiente = no("cbAmbiente");
				ambiente.setValue(TIPO_AMBIENTE.PRODUCAO.getTexto());
				((DatePicker) no("dtCadastro")).setValue(cadastro);
				botaoDoModal("Salvar").fire();
				// Registered after Salvar and before Confirmar; the list must end up holding only
				// the success message of Confirmar.
				TesteFx.responderDialogo("OK", mensagens);
				botaoDoModal("Confirmar").fire();
				return null;
			});
			// Opening the modal is what runs the actions queued above.
			tela.botao("Nova Empresa").fire();
			return null;
		});
		TelaGeralFx.verificar();

		assertEquals(List.of("As configurações da empresa foram salvas com sucesso!"), mensagens);
		Properties salvo = ler(CNPJ);
		assertEquals("LOJA CENTRO LTDA", salvo.getProperty("NOME"));
		// Produção is stored as "1"; the edit test reads "2" back as homologação.
		assertEquals("1", salvo.getProperty("AMBIENTE"));
		// Choosing the local certificate stores the A1 keystore type.
		assertEquals(TipoCertificado.A1.getKeystoreType(), salvo.getProperty("CERTIFICADO_TIPO"));
		assertEquals("/certificados/loja.pfx", salvo.getProperty("CERTIFICADO_CAMINHO_OU_SLOT"));
		assertEquals("segredo", salvo.getProperty("CERTIFICADO_SENHA_OU_PIN"));
		// Rebuilt from exactly the values typed (SP, sequence 1, the CSC, the date, production);
		// parseList must return just this one token for the assertion to pass.
		TokenModel token = new TokenModel(UF.SP, 1, "CSC-DA-LOJA",
				Date.from(cadastro.atStartOfDay(ZoneId.systemDefault()).toInstant()), TIPO_AMBIENTE.PRODUCAO);
		assertEquals(List.of(token), TokenModel.parseList(salvo.getProperty("TOKENS_QRCODE")));

		// The new company becomes the first and only row of the table.
		ObservableFilial filial = (ObservableFilial) tela.tabela().getItems().get(0);
		assertEquals(CNPJ, filial.getCnpj());
		assertTrue(filial.isCertificadoLocal());
	}

	@Test
	void cnpjInvalidoERecusadoSemGravarNada() throws Exception {
		List<String> mensagens = new ArrayList<>();
		TesteFx.naFx(() -> {
			tela = new TelaGeralFx();
			TelaGeralFx.noModal(() -> {
				((TextField) no("txtNome")).setText("LOJA");
				((TextField) no("txtCnpj")).setText("11222333000100");
				// Registered before Confirmar, because the CNPJ check raises its dialog as soon as
				// Confirmar fires; Cancelar then closes the modal.
				TesteFx.responderDialogo("OK", mensagens);
				botaoDoModal("Confirmar").fire();
				botaoDoModal("Cancelar").fire();
				return null;
			});
			tela.botao("Nova Empresa").fire();
			return null;
		});
		TelaGeralFx.verificar();

		assertEquals(List.of("Informe um CNPJ válido"), mensagens);
		// Only the default file written in iniciar is left, so a refused CNPJ creates no company
		// file.
		assertEquals(List.of("preferencias-padrao.properties"), arquivosDePreferencias());
		assertTrue(tela.tabela().getItems().isEmpty());
	}

	@Test
	void editarLeOArquivoNosCamposEDesmarcarApagaOModelo() throws Exception {
		// Written as its own toString inside brackets, the list form that parseList reads back at
		// the end.
		TokenModel token = new TokenModel(UF.RS, 2, "CSC-RS", new Date(1767225600000L), TIPO_AMBIENTE.HOMOLOGACAO);
		// The file exists before the screen opens, so the company is listed as row 0 and its
		// Editar button opens it.
		Files.writeString(pasta.resolve("preferencias-" + CNPJ + ".properties"), "NOME=LOJA NORTE\nAMBIENTE=2\n"
				+ "CERTIFICADO_TIPO=PKCS12\nCERTIFICADO_CAMINHO_OU_SLOT=/certificados/norte.pfx\nCERTIFICADO_SENHA_OU_PIN=abc\n"
				+ "TOKENS_QRCODE=[" + token + "]\nNAT_OP=VENDA\nEMIT_XNOME=LOJA NORTE LTDA\nEMIT_ENDER_XLGR=RUA A\nEMIT_ENDER_NRO=1\n"
				+ "EMIT_ENDER_XBAIRRO=CENTRO\nEMIT_ENDER_CMUN=4314902\nEMIT_ENDER_XMUN=PORTO ALEGRE\nEMIT_ENDER_CEP=90010000\nEMIT_IE=123\n");
		// A custom DANFE template in dames/<cnpj>/: when it exists, the modal ticks
		// chDanfeAuxiliar and shows its absolute path.
		Path modelo = pasta.resolve("dames/" + CNPJ + "/danfe-custom.jasper");
		Files.createDirectories(modelo.getParent());
		Files.writeString(modelo, "jasper");

		// Values are collected inside the modal and compared in one assertion after the FX call
		// returns.
		List<Object> lidos = new ArrayList<>();
		TesteFx.naFx(() -> {
			tela = new TelaGeralFx();
			TelaGeralFx.noModal(() -> {
				TextField cnpj = no("txtCnpj");
				CheckBox danfe = no("chDanfeAuxiliar");
				lidos.add(((TextField) no("txtNome")).getText());
				lidos.add(cnpj.getText());
				// When editing, the CNPJ field is disabled, and its text is shown masked.
				lidos.add(cnpj.isDisabled());
				lidos.add(((RadioButton) no("rbHomologacao")).isSelected());
				lidos.add(((TextField) no("txtPathCertificado")).getText());
				lidos.add(((TableView<?>) no("tableTokens")).getItems().size());
				lidos.add(((TextField) no("txtNatOp")).getText());
				lidos.add(danfe.isSelected());
				lidos.add(((TextField) no("txtPathDanfeAuxiliar")).getText());
				// Unticking the box and confirming deletes the template file, which the test
				// checks after the FX call.
				danfe.setSelected(false);
				TesteFx.responderDialogo("OK", new ArrayList<>());
				botaoDoModal("Confirmar").fire();
				return null;
			});
			tela.botaoDaLinha("Editar", 0).fire();
			return null;
		});
		TelaGeralFx.verificar();

		assertEquals(List.of("LOJA NORTE", "11.222.333/0001-81", true, true, "/certificados/norte.pfx", 1, "VENDA", true,
				modelo.toFile().getAbsolutePath()), lidos);
		assertFalse(Files.exists(modelo));
		Properties salvo = ler(CNPJ);
		assertEquals("2", salvo.getProperty("AMBIENTE"));
		// The token read from the file is saved back unchanged.
		assertEquals(List.of(token), TokenModel.parseList(salvo.getProperty("TOKENS_QRCODE")));
	}

	/**
	 * FileReader throws if the company file was never written, which fails the test.
	 */
	private Properties ler(String cnpj) throws IOException {
		Properties propriedades = new Properties();
		try (FileReader leitor = new FileReader(new File(pasta.toFile(), "preferencias-" + cnpj + ".properties"))) {
			propriedades.load(leitor);
		}
		return propriedades;
	}

	/**
	 * Only names starting with preferencias- are kept; File.list gives no fixed order.
	 */
	private List<String> arquivosDePreferencias() {
		List<String> nomes = new ArrayList<>();
		for (String nome : pasta.toFile().list()) {
			if (nome.startsWith("preferencias-")) {
				nomes.add(nome);
			}
		}
		return nomes;
	}
}
