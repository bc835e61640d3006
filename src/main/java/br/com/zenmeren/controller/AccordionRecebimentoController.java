/*
 * JavaFX controller for the receipt tab of the settings: it copies values from an MTPConfig into
 * checkboxes, directory fields and folder-division radio buttons, keeps each directory's controls
 * enabled only while its checkbox is selected, and writes the controls back into the same config.
 * initialize must run after FXML injection, because it reads config into the injected controls and
 * attaches the listeners and button handlers. validar checks both directory fields through
 * FieldsUtil, and salvar then stores the control values, forcing both receipt flags to false when
 * the context reports receipt as inactive.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

/**
 * Classe utilizada para gerenciar a comunicacao entre a interface grafica e os valores configurados para o recebimento.
 */
public class AccordionRecebimentoController implements TabConfig {

	/**
	 * Stored values of DIVISAO_PASTAS_RECEBIMENTO that map to the two fixed radio buttons; any
	 * other stored value counts as a custom setting.
	 */
	private static final String GRAVAR_DT_RECEBIMENTO = "padrao";
	private static final String GRAVAR_DT_EMISSAO = "ano/mes/dia";

	@FXML
	protected CheckBox cbGravarProcRecebido;
	@FXML
	protected CheckBox cbGravarPDFRecebido;
	@FXML
	protected Button btnSelecionarDiretorioProcRecebido;
	@FXML
	protected Button btnSelecionarDiretorioPDFRecebido;
	@FXML
	protected TextField tfDiretorioProcRecebido;
	@FXML
	protected TextField tfDiretorioPDFRecebido;
	@FXML
	protected Label lblDiretorioProcRecebido;
	@FXML
	protected Label lblDiretorioPDFRecebido;
	@FXML
	protected RadioButton rbGravarDtRecebimento;
	@FXML
	protected RadioButton rbGravarDtEmissao;
	@FXML
	protected RadioButton rbManterConfigPers;

	/**
	 * Fetched once in the constructor; salvar writes into this same object, so changes go wherever
	 * getConfigPreferenciasPadrao's object is later persisted.
	 */
	private MTPConfig config;
	private MainContext mainContext;

	public AccordionRecebimentoController(MainContext mainContext) {
		this.mainContext = mainContext;
		this.config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
	}

	@FXML
	public void initialize() {
		// Fields are filled before the listeners are attached, so these initial setSelected calls
		// fire no listener, and inicializarCampos applies the enable state itself.
		inicializarCampos();
		checkBoxGravarProcRecebido();
		checkBoxGravarPDFRecebido();
		buttonSelecionarDiretorioProcRecebido();
		buttonSelecionarDiretorioPDFRecebido();
	}

	/**
	 * Os componentes são inicializados a partir das propriedades configuradas.
	 */
	private void inicializarCampos() {
		cbGravarProcRecebido.setSelected(config.getBoolean(MTP_KEYS.INSTANCIA_FAZ_RECEBIMENTO));
		tfDiretorioProcRecebido.setText(config.getString(MTP_KEYS.PASTA_BASE_RECEBIMENTO));
		exibirConfiguracaoGravarProcRecebido(cbGravarProcRecebido.isSelected());

		cbGravarPDFRecebido.setSelected(config.getBoolean(MTP_KEYS.INSTANCIA_GRAVA_DADFE_RECEBIMENTO));
		tfDiretorioPDFRecebido.setText(config.getString(MTP_KEYS.PASTA_BASE_GRAVA_DADFE_RECEBIMENTO));
		exibirConfiguracaoGravarPDFRecebido(cbGravarPDFRecebido.isSelected());

		// Exactly one radio is selected: a stored "padrao" selects rbGravarDtRecebimento, and a
		// null or any other string fails both equals checks and selects rbManterConfigPers.
		rbManterConfigPers.setSelected(!GRAVAR_DT_RECEBIMENTO.equals(config.getString(MTP_KEYS.DIVISAO_PASTAS_RECEBIMENTO))
				&& !GRAVAR_DT_EMISSAO.equals(config.getString(MTP_KEYS.DIVISAO_PASTAS_RECEBIMENTO)));
		rbGravarDtRecebimento.setSelected(GRAVAR_DT_RECEBIMENTO.equals(config.getString(MTP_KEYS.DIVISAO_PASTAS_RECEBIMENTO)));
		rbGravarDtEmissao.setSelected(GRAVAR_DT_EMISSAO.equals(config.getString(MTP_KEYS.DIVISAO_PASTAS_RECEBIMENTO)));
	}

	private void checkBoxGravarProcRecebido() {
		// Listens to the selection, whether it changes by mouse or keyboard.
		cbGravarProcRecebido.selectedProperty().addListener((observable, oldValue, newValue) -> {
			// Re-applies the enable state on every toggle; the setSelected inside passes the value
			// the box already holds, so no further change event follows.
			exibirConfiguracaoGravarProcRecebido(cbGravarProcRecebido.isSelected());
		});
	}

	private void checkBoxGravarPDFRecebido() {
		cbGravarPDFRecebido.selectedProperty().addListener((observable, oldValue, newValue) -> {
			exibirConfiguracaoGravarPDFRecebido(cbGravarPDFRecebido.isSelected());
		});
	}

	private void buttonSelecionarDiretorioProcRecebido() {
		btnSelecionarDiretorioProcRecebido.setOnAction((e) -> {
			FieldsUtil.directoryChooser(tfDiretorioProcRecebido);
		});
	}

	private void buttonSelecionarDiretorioPDFRecebido() {
		btnSelecionarDiretorioPDFRecebido.setOnAction((e) -> {
			FieldsUtil.directoryChooser(tfDiretorioPDFRecebido);
		});
	}

	/**
	 * The folder-division radio buttons follow the proc checkbox, not the PDF one.
	 */
	private void exibirConfiguracaoGravarProcRecebido(Boolean habilitar) {
		cbGravarProcRecebido.setSelected(habilitar);
		lblDiretorioProcRecebido.setDisable(!habilitar);
		tfDiretorioProcRecebido.setDisable(!habilitar);
		btnSelecionarDiretorioProcRecebido.setDisable(!habilitar);
		rbManterConfigPers.setDisable(!habilitar);
		rbGravarDtRecebimento.setDisable(!habilitar);
		rbGravarDtEmissao.setDisable(!habilitar);
	}

	private void exibirConfiguracaoGravarPDFRecebido(Boolean habilitar) {
		cbGravarPDFRecebido.setSelected(habilitar);
		lblDiretorioPDFRecebido.setDisable(!habilitar);
		tfDiretorioPDFRecebido.setDisable(!habilitar);
		btnSelecionarDiretorioPDFRecebido.setDisable(!habilitar);
	}

	@Override
	public void salvar() {
		// When receipt is inactive, only the two flags are cleared; the stored directories and
		// division keep their previous values.
		if (mainContext.getRecebimentoAtivo().getValue()) {
			config.setProperty(MTP_KEYS.INSTANCIA_FAZ_RECEBIMENTO, cbGravarProcRecebido.isSelected());
			config.setProperty(MTP_KEYS.PASTA_BASE_RECEBIMENTO, tfDiretorioProcRecebido.getText());
			config.setProperty(MTP_KEYS.INSTANCIA_GRAVA_DADFE_RECEBIMENTO, cbGravarPDFRecebido.isSelected());
			config.setProperty(MTP_KEYS.PASTA_BASE_GRAVA_DADFE_RECEBIMENTO, tfDiretorioPDFRecebido.getText());
			// With rbManterConfigPers selected neither branch runs, so the custom division value
			// already in config is kept as is.
			if (rbGravarDtRecebimento.isSelected()) {
				config.setProperty(MTP_KEYS.DIVISAO_PASTAS_RECEBIMENTO, GRAVAR_DT_RECEBIMENTO);
			} else if (rbGravarDtEmissao.isSelected()) {
				config.setProperty(MTP_KEYS.DIVISAO_PASTAS_RECEBIMENTO, GRAVAR_DT_EMISSAO);
			}
		} else {
			config.setProperty(MTP_KEYS.INSTANCIA_FAZ_RECEBIMENTO, false);
			config.setProperty(MTP_KEYS.INSTANCIA_GRAVA_DADFE_RECEBIMENTO, false);
		}
	}

	@Override
	public boolean validar() {
		// Both checks always run, with no early return, so each directory field gets FieldsUtil's
		// handling even when the first one fails.
		boolean result = true;

		// The checkbox state is passed along with the field, so the check depends on whether that
		// output is enabled.
		if (!FieldsUtil.garantirExistenciaDiretorio(tfDiretorioProcRecebido, "Informe um diretório válido para gravar XML Proc de DF-e's recebidos",
				cbGravarProcRecebido.isSelected())) {
			result = false;
		}
		if (!FieldsUtil.garantirExistenciaDiretorio(tfDiretorioPDFRecebido, "Informe um diretório válido para gravar PDF de DF-e's recebidos",
				cbGravarPDFRecebido.isSelected())) {
			result = false;
		}

		return result;
	}
}
