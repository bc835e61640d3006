/*
 * Drives the modal dialog that creates or edits a filial's settings. show() stores the filial,
 * creates a fresh Properties in configFilial, loads the filial's serialized config into the fields
 * and the tab controllers, and then blocks in showAndWait. The confirm button validates the form
 * and writes the fields and each tab's values back into that same configFilial. It then serializes
 * it into the filial's config and into a preferences file named by the CNPJ, and hides the stage
 * so show returns the filial. A chosen logo waits in a temp file and reaches the print
 * configuration only on confirm.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.me.impressao.PerifericoConfigImpressao;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.TokenModel;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.observables.ObservableFilial;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ModalEmpresaController {

	private static final Logger LOG = Logger.getLogger(ModalEmpresaController.class);

	/**
	 * Key under which the name is kept inside configFilial; the name field is filled from this
	 * key, not from the filial's own name.
	 */
	private static final String PROPRIEDADE_NOME = "NOME";

	/**
	 * Value of acao that locks the CNPJ field when show opens the dialog.
	 */
	private static final String ACAO_MODAL_EDITAR = "editar";

	@FXML
	private TextField txtNome;

	@FXML
	private TextField txtCnpj;

	@FXML
	private ImageView imgLogo;

	@FXML
	private Label labelLogoPixels;

	@FXML
	private TabPaneEmpresaController tabPaneEmpresaController;

	private Stage stage;

	/**
	 * Holds the logos per CNPJ: read in showDetalhesFilial and written in salvarLogo.
	 */
	private PerifericoConfigImpressao configImpressao = PerifericoConfigImpressao.getInstance();

	/**
	 * Filial being edited; null means a new one, which btnConfirmarActionPerformed creates, and
	 * show returns whatever this holds when the stage closes.
	 */
	private ObservableFilial filial;

	/**
	 * Replaced by a new Properties on every show call, so the dialog must be opened through show
	 * before confirm can serialize into it.
	 */
	private Properties configFilial;

	private MainContext mainContext;

	/**
	 * Copy of the logo chosen in this session, pending until confirm; null when none was chosen or
	 * the copy failed.
	 */
	private File tmpFileLogo;

	public ModalEmpresaController(MainContext mainContext) {
		this.mainContext = mainContext;
	}

	@FXML
	public void initialize() {
		// Each edit is rewritten in upper case, e.g. typing "loja" leaves "LOJA" in the field and
		// in the saved NOME key.
		txtNome.textProperty().addListener((ov, oldValue, newValue) -> txtNome.setText(newValue.toUpperCase()));
		MaskFieldUtil.cnpjField(txtCnpj);
	}

	@FXML
	public void btnEditarNomeActionPerformed() {
		// Toggles the field's enabled state, so each press alternates between locking and
		// unlocking the name.
		txtNome.setDisable(!txtNome.isDisabled());
	}

	@FXML
	public void btnSelecionarLogoActionPerformed() {
		File logo = FieldsUtil.fileChooser(stage, imgLogo, "Logo da Empresa");
		try {
			// The chosen logo is copied to a temp file and applied only on confirm; if the copy
			// fails, tmpFileLogo is reset so salvarLogo leaves the stored logo as it was.
			this.tmpFileLogo = File.createTempFile("logo-", ".jpg");
			Arquivo.copiarArquivoBinario(logo, tmpFileLogo);
		} catch (IOException e) {
			LOG.warn(e.getMessage(), e);
			this.tmpFileLogo = null;
		}
	}

	@FXML
	public void btnFecharActionPerformed() {
		stage.hide();
	}

	@FXML
	public void btnConfirmarActionPerformed() {
		try {
			// When validation fails nothing is written and the dialog stays open with its input.
			if (validar()) {

				if (filial == null) {
					filial = new ObservableFilial();
				}
				filial.setNome(txtNome.getText());
				// Only digits are kept, e.g. "12.345.678/0001-90" becomes "12345678000190", and
				// this value names the preferences file below.
				filial.setCnpj(txtCnpj.getText().replaceAll("\\D", ""));
				filial.setAmbiente(tabPaneEmpresaController.getTabEmpresaAmbienteController().tipoAmbienteSelecionado());
				filial.setCertificadoLocal(
						tabPaneEmpresaController.getTabEmpresaCertificadoController().certificadoLocalSelecionado());
				// Serializing also stores the logo and each tab's data as side effects, so it runs
				// only after validation has passed.
				filial.setConfig(serializeConfigProperties());

				// salvar em arquivo tambem
				File propertiesEmpresa = new File(MTPConfig.getPastaRaiz(),
						"preferencias-" + filial.getCnpj() + ".properties");
				// Writes the same text that was just placed in the filial's config.
				Arquivo.salvarArquivo(propertiesEmpresa, filial.getConfig().getValue());

				Mensagem.sucesso("As configurações da empresa foram salvas com sucesso!");
				stage.hide();
			}
		} catch (IOException ex) {
			LOG.error("Falha na serializacao das propriedades da empresa.", ex);
			Mensagem.erro("Falha na serializacao das propriedades da empresa");
		}
	}

	/**
	 * Merges the form and tab values into configFilial and returns the text of Properties.store;
	 * keys loaded from the old config that are not touched here are kept.
	 */
	private String serializeConfigProperties() throws IOException {
		configFilial.setProperty(PROPRIEDADE_NOME, txtNome.getText());
		int tpAmb = tabPaneEmpresaController.getTabEmpresaAmbienteController().tipoAmbienteSelecionado();
		// 0 é o ambiente assumido na leitura quando a chave não existe
		if (tpAmb == 0) {
			configFilial.remove(MTPConfig.MTP_KEYS.AMBIENTE.name());
		} else {
			configFilial.setProperty(MTPConfig.MTP_KEYS.AMBIENTE.name(), Integer.toString(tpAmb));
		}
		// Built from the masked field text and shared by the logo, documents and fixed-data steps.
		UCpfCnpj cnpj = new UCpfCnpj(txtCnpj.getText());

		salvarLogo(cnpj);

		tabPaneEmpresaController.getTabEmpresaDocumentoAuxiliarController().salvarDocumentos(cnpj);
		tabPaneEmpresaController.getTabEmpresaCertificadoController().salvar(configFilial);

		// Tokens are stored in the Arrays.deepToString form, e.g. "[t1, t2]" from each token's
		// toString, and read back through TokenModel.parseList.
		String strTokens = Arrays
				.deepToString(tabPaneEmpresaController.getPanelTokenCSCController().getTokens().toArray());
		configFilial.setProperty(MTPConfig.MTP_KEYS.TOKENS_QRCODE.name(), strTokens);

		tabPaneEmpresaController.getTabEmpresaDadosFixosController().salvar(configFilial, cnpj);

		tabPaneEmpresaController.getTabEmpresaSATController().salvar(configFilial);

		StringWriter writer = new StringWriter();
		// The header line carries the current date and time; Properties.load ignores it when the
		// config is read back.
		configFilial.store(writer, DateFormat.getDateTimeInstance().format(new Date()));
		return writer.toString();
	}

	/**
	 * Hands the temp file to the print configuration and then deletes it; if the delete fails the
	 * field keeps the file, so the next confirm applies it again.
	 */
	private void salvarLogo(UCpfCnpj cnpj) {
		if (this.tmpFileLogo != null) {
			configImpressao.setLogo(cnpj, tmpFileLogo);
			if (this.tmpFileLogo.delete()) {
				this.tmpFileLogo = null;
			} else {
				LOG.warn("Nao foi possível deletar a Logomarca");
			}
		}
	}

	/**
	 * Checks run in order and stop at the first failure with one message; text valid as either a
	 * CNPJ or a CPF passes, and the tab pane's own validation comes last.
	 */
	private boolean validar() {
		if (StringUtils.isBlank(txtNome.getText())) {
			Mensagem.validacao("Informe o Nome da filial", "Ops! Campo obrigatório não preenchido!");
			return false;
		} else if (StringUtils.isBlank(txtCnpj.getText())) {
			Mensagem.validacao("Informe o CNPJ da filial", "Ops! Campo obrigatório não preenchido!");
			return false;
		} else if (!UCpfCnpj.isValidCNPJ(txtCnpj.getText()) && !UCpfCnpj.isValidCpf(txtCnpj.getText())) {
			Mensagem.validacao("Informe um CNPJ válido", "Ops! Campo inválido!");
			return false;
		}

		return tabPaneEmpresaController.validar();
	}

	public void setStage(Stage stage) {
		this.stage = stage;
		// The tab selection is reset every time the stage is shown.
		this.stage.setOnShowing(event -> tabPaneEmpresaController.resetarSelecaoTab());
	}

	public Stage getStage() {
		return stage;
	}

	public TabPaneEmpresaController getTabPaneEmpresaController() {
		return tabPaneEmpresaController;
	}

	/**
	 * Blocks until the stage is hidden; closing with Fechar returns the filial exactly as it was
	 * passed, possibly null.
	 */
	protected ObservableFilial show(ObservableFilial filial, String acao) {
		this.filial = filial;
		this.configFilial = new Properties();

		lerConfiguracaoFilial(filial);

		// In edit mode the CNPJ is locked because it names the preferences file and the stored
		// logo.
		if (ACAO_MODAL_EDITAR.equals(acao)) {
			txtCnpj.setDisable(true);
		} else {
			txtCnpj.setDisable(false);
		}

		stage.showAndWait();
		return this.filial;
	}

	/**
	 * A read error is reported and logged, but the dialog still opens with whatever fields were
	 * filled before the failure.
	 */
	private void lerConfiguracaoFilial(ObservableFilial filial) {
		try {
			showDetalhesFilial(filial);
		} catch (IOException | ParseException e) {
			LOG.error("Erro ao abrir o modal da empresa " + filial.getCnpj(), e);
			Mensagem.erro(String.format(
					"Ocorreu um problema na visualizacao das configurações dessa empresa. Pode ser que o arquivo de "
							+ "configurações esteja corrompido. Verifique o arquivo '%s/preferencias-%s.properties'.",
					mainContext.getPrefUtil().getDataDir().getAbsolutePath(), filial.getCnpj()));
		}
	}

	private void showDetalhesFilial(ObservableFilial filial) throws ParseException, IOException {
		// Clearing first means a null filial opens the dialog with empty fields and default tabs.
		limparCampos();

		if (filial != null) {

			// Loading into the fresh Properties from show, so keys from a previously edited filial
			// cannot leak in.
			configFilial.load(new StringReader(filial.getConfig().getValue()));

			txtNome.setText(configFilial.getProperty(PROPRIEDADE_NOME));
			txtCnpj.setText(filial.getCnpj());

			String tipoAmbiente = configFilial.getProperty(MTPConfig.MTP_KEYS.AMBIENTE.name());
			// A missing or blank AMBIENTE reads as 0, matching serializeConfigProperties, which
			// removes the key for 0.
			if (StringUtils.isBlank(tipoAmbiente)) {
				tipoAmbiente = "0";
			}
			tabPaneEmpresaController.getTabEmpresaAmbienteController()
					.preencherRadioButtonTipoAmbiente(Integer.parseInt(tipoAmbiente));

			UCpfCnpj cnpj = new UCpfCnpj(txtCnpj.getText());

			File logo = configImpressao.getLogo(cnpj);
			// Without a stored logo the placeholder label about pixels is shown instead of an
			// image.
			if (logo != null) {
				FieldsUtil.loadImage(imgLogo, logo);
				labelLogoPixels.setVisible(false);
			} else {
				imgLogo.setImage(null);
				labelLogoPixels.setVisible(true);
			}

			tabPaneEmpresaController.getTabEmpresaDocumentoAuxiliarController().inicializarDocumentos(cnpj);
			tabPaneEmpresaController.getTabEmpresaCertificadoController().inicializarCertificado(configFilial);
			// An absent token key is parsed as "[]".
			tabPaneEmpresaController.getPanelTokenCSCController()
					.setTokens(TokenModel.parseList(configFilial.getProperty(MTPConfig.MTP_KEYS.TOKENS_QRCODE.name(), "[]")));
			tabPaneEmpresaController.getTabEmpresaDadosFixosController().inicializarDadosFixos(configFilial);
			tabPaneEmpresaController.getTabEmpresaSATController().inicializar(configFilial, cnpj);
			tabPaneEmpresaController.getTabEmpresaSATController().inicializar(configFilial, cnpj);
		}
	}

	/**
	 * Resets every field and each tab; the token list is set to null rather than to an empty list.
	 */
	private void limparCampos() {
		txtNome.setText("");
		txtCnpj.setText("");
		imgLogo.setImage(null);
		labelLogoPixels.setVisible(true);
		tabPaneEmpresaController.getTabEmpresaAmbienteController().limparCampos();
		tabPaneEmpresaController.getTabEmpresaDocumentoAuxiliarController().limparCampos();
		tabPaneEmpresaController.getTabEmpresaCertificadoController().limparCampos();
		tabPaneEmpresaController.getPanelTokenCSCController().setTokens(null);
		tabPaneEmpresaController.getTabEmpresaDadosFixosController().limparCampos();
		tabPaneEmpresaController.getTabEmpresaSATController().limparCampos();
	}

	public void setFilial(ObservableFilial filial) {
		this.filial = filial;
	}
}
