/*
 * Shows and stores the processing settings of a JavaFX configuration tab: environment, NFe sync
 * mode, preferred schema version per document model and IBPT tax approximation for CF-e and NFC-e.
 * The constructor loads the shared MTPConfig from MainContext, initialize fills the controls from
 * it, and salvar writes the controls back into the same object. Which rows are shown depends on
 * the MainContext emission flags: inicializarCampos reads them once and the listeners in
 * configurarEventos repeat the same add-or-remove calls whenever a flag changes, so both places
 * must be kept in step.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.CtesNFE;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class AccordionProcessamentoController implements TabConfig {
	/**
	 * Configuration shared with the rest of the app through the preferences utility; this
	 * controller reads and writes it directly rather than a copy of its own.
	 */
	private MTPConfig config;
	private MainContext mainContext;

	@FXML
	private RadioButton rbHomologacao;
	@FXML
	private RadioButton rbProducao;
	@FXML
	private RadioButton rbSincrono;
	@FXML
	private RadioButton rbAssincrono;
	@FXML
	private ChoiceBox<String> choiceBoxVersaoNFe;
	@FXML
	private ChoiceBox<String> choiceBoxVersaoNFCe;
	@FXML
	private ChoiceBox<String> choiceBoxVersaoCTe;
	@FXML
	private ChoiceBox<String> choiceBoxVersaoMDFe;
	@FXML
	private ChoiceBox<String> choiceBoxVersaoCFe;
	@FXML
	private ChoiceBox<String> choiceBoxVersaoNFSe;
	@FXML
	private CheckBox cbCalcularImpostosCFe;
	@FXML
	private CheckBox cbCalcularImpostosNFCe;
	@FXML
	private HBox hBoxImpostosCFe;
	@FXML
	private HBox hBoxImpostosNFCe;
	@FXML
	private HBox hBoxVersaoPadrao;
	@FXML
	private HBox hBoxVersaoNFe;
	@FXML
	private HBox hBoxVersaoNFCe;
	@FXML
	private HBox hBoxVersaoCTe;
	@FXML
	private HBox hBoxVersaoMDFe;
	@FXML
	private HBox hBoxVersaoCFe;
	@FXML
	private HBox hBoxVersaoNFSe;
	@FXML
	private HBox hBoxIndSinc;
	@FXML
	private VBox vBoxProcessamento;
	@FXML
	private VBox vBoxIndSic;

	/**
	 * Option lists for the version choice boxes, one per document model, built when the controller
	 * is constructed from VERSAO_ME.getVersoes for the ENVIO operation.
	 */
	private ObservableList<String> versaoPadraoNFe = FXCollections
			.observableList(VERSAO_ME.getVersoes(MODELO_ME.NFE, true, OPERACAO.ENVIO));
	private ObservableList<String> versaoPadraoNFCe = FXCollections
			.observableList(VERSAO_ME.getVersoes(MODELO_ME.NFCE, true, OPERACAO.ENVIO));
	private ObservableList<String> versaoPadraoCTe = FXCollections
			.observableList(VERSAO_ME.getVersoes(MODELO_ME.CTE, true, OPERACAO.ENVIO));
	private ObservableList<String> versaoPadraoMDFe = FXCollections
			.observableList(VERSAO_ME.getVersoes(MODELO_ME.MDFE, true, OPERACAO.ENVIO));
	private ObservableList<String> versaoPadraoCFe = FXCollections
			.observableList(VERSAO_ME.getVersoes(MODELO_ME.SAT_CFE, true, OPERACAO.ENVIO));
	private ObservableList<String> versaoPadraoNFSe = FXCollections
			.observableList(VERSAO_ME.getVersoes(MODELO_ME.NFSE, true, OPERACAO.ENVIO));

	public AccordionProcessamentoController(MainContext mainContext) {
		this.mainContext = mainContext;
		this.config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
	}

	@FXML
	public void initialize() {
		inicializarCampos();
		configurarEventos();
	}

	private void inicializarCampos() {
		// Bidirectional binding: hiding or showing these checkboxes also writes back to the
		// MainContext emission flags, not only the reverse.
		cbCalcularImpostosCFe.visibleProperty().bindBidirectional(mainContext.getEmissaoSAT());
		cbCalcularImpostosNFCe.visibleProperty().bindBidirectional(mainContext.getEmissaoNFCE());

		cbCalcularImpostosCFe.setSelected(
				config.getBoolean(MOTOR_KEYS.RECEPCAO_DEVE_CALCULAR_IMPOSTOS_APROXIMADOS_CONFORME_IBPT_PARA_CFE));
		cbCalcularImpostosNFCe.setSelected(
				config.getBoolean(MOTOR_KEYS.RECEPCAO_DEVE_CALCULAR_IMPOSTOS_APROXIMADOS_CONFORME_IBPT_PARA_NFCE));

		choiceBoxVersaoNFe.setItems(versaoPadraoNFe);
		choiceBoxVersaoNFe.setValue(config.getString(MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA));

		choiceBoxVersaoNFCe.setItems(versaoPadraoNFCe);
		choiceBoxVersaoNFCe.setValue(config.getString(MEConfig.ME_KEYS.NFCE_VERSAO_PREFERIDA));

		// Must run before the CTe choice box reads CTE_VERSAO_PREFERIDA, so the box shows the
		// upgraded value.
		forcarVersaoPreferidaCTe300Para400();
		choiceBoxVersaoCTe.setItems(versaoPadraoCTe);
		choiceBoxVersaoCTe.setValue(config.getString(MEConfig.ME_KEYS.CTE_VERSAO_PREFERIDA));

		choiceBoxVersaoMDFe.setItems(versaoPadraoMDFe);
		choiceBoxVersaoMDFe.setValue(config.getString(MEConfig.ME_KEYS.MDFE_VERSAO_PREFERIDA));

		choiceBoxVersaoCFe.setItems(versaoPadraoCFe);
		choiceBoxVersaoCFe.setValue(config.getString(MEConfig.ME_KEYS.VERSAO_SAT));

		choiceBoxVersaoNFSe.setItems(versaoPadraoNFSe);
		choiceBoxVersaoNFSe.setValue(config.getString(MEConfig.ME_KEYS.NFSE_VERSAO_PREFERIDA));

		// Bound first so that the selection made by preencherRadioButtonTipoAmbiente on the next
		// line is pushed into MainContext's production flag.
		rbProducao.selectedProperty().bindBidirectional(mainContext.getIsAmbienteProducao());
		preencherRadioButtonTipoAmbiente(config.getInt(MTPConfig.MTP_KEYS.AMBIENTE));
		preencherRadioButtonProcessamento(config.getInt(MEConfig.ME_KEYS.CONVERSOR_NFE310_INDSINC_PADRAO));

		// Each call adds the row to, or removes it from, its parent according to the flag's value
		// when the tab is built; the listeners below handle later changes.
		FieldsUtil.adicionarOuRemoverPane(hBoxVersaoPadrao, hBoxVersaoCTe,
				mainContext.getEmissaoCTE().getValue().booleanValue());
		FieldsUtil.adicionarOuRemoverPane(hBoxVersaoPadrao, hBoxVersaoMDFe,
				mainContext.getEmissaoMDFE().getValue().booleanValue());

		FieldsUtil.adicionarOuRemoverPane(vBoxProcessamento, hBoxImpostosNFCe,
				mainContext.getEmissaoNFCE().getValue().booleanValue());
		FieldsUtil.adicionarOuRemoverPane(hBoxVersaoPadrao, hBoxVersaoNFCe,
				mainContext.getEmissaoNFCE().getValue().booleanValue());

		FieldsUtil.adicionarOuRemoverPane(hBoxVersaoPadrao, hBoxVersaoNFe,
				mainContext.getEmissaoNFE().getValue().booleanValue());

		FieldsUtil.adicionarOuRemoverPane(vBoxProcessamento, hBoxImpostosCFe,
				mainContext.getEmissaoSAT().getValue().booleanValue());
		FieldsUtil.adicionarOuRemoverPane(hBoxVersaoPadrao, hBoxVersaoCFe,
				mainContext.getEmissaoSAT().getValue().booleanValue());

		FieldsUtil.adicionarOuRemoverPane(hBoxVersaoPadrao, hBoxVersaoNFSe,
				mainContext.getEmissaoNFSE().getValue().booleanValue());

		// Both the sync-mode row and its box depend only on the NFe flag.
		FieldsUtil.adicionarOuRemoverPane(vBoxProcessamento, hBoxIndSinc,
				mainContext.getEmissaoNFE().getValue().booleanValue());
		FieldsUtil.adicionarOuRemoverPane(vBoxProcessamento, vBoxIndSic,
				mainContext.getEmissaoNFE().getValue().booleanValue());
	}

	/**
	 * A blank stored CTe version or exactly the CTE_3_00 string is replaced by CTE_4_00 in the
	 * config itself, before any save, so the change persists whenever the config is stored; any
	 * other value is left unchanged.
	 */
	private void forcarVersaoPreferidaCTe300Para400() {
		String versaoCte = config.getString(MEConfig.ME_KEYS.CTE_VERSAO_PREFERIDA);
		if (StringUtils.isBlank(versaoCte) || VERSAO_ME.CTE_3_00.getVersao().equals(versaoCte)) {
			config.setProperty(MEConfig.ME_KEYS.CTE_VERSAO_PREFERIDA, VERSAO_ME.CTE_4_00.getVersao());
		}
	}

	private void configurarEventos() {
		// Each listener reads the flag's current value through MainContext instead of using
		// newValue; both give the same boolean at that moment.
		mainContext.getEmissaoCTE().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(hBoxVersaoPadrao, hBoxVersaoCTe,
					mainContext.getEmissaoCTE().getValue().booleanValue());
		});
		mainContext.getEmissaoMDFE().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(hBoxVersaoPadrao, hBoxVersaoMDFe,
					mainContext.getEmissaoMDFE().getValue().booleanValue());
		});
		mainContext.getEmissaoNFCE().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(vBoxProcessamento, hBoxImpostosNFCe,
					mainContext.getEmissaoNFCE().getValue().booleanValue());
			FieldsUtil.adicionarOuRemoverPane(hBoxVersaoPadrao, hBoxVersaoNFCe,
					mainContext.getEmissaoNFCE().getValue().booleanValue());
		});
		// The NFe flag also affects the NFC-e tax row, so it goes through
		// atualizarHboxProcessamento instead of an inline pair of calls.
		mainContext.getEmissaoNFE().addListener((observable, oldValue, newValue) -> {
			atualizarHboxProcessamento();
		});
		mainContext.getEmissaoSAT().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(vBoxProcessamento, hBoxImpostosCFe,
					mainContext.getEmissaoSAT().getValue().booleanValue());
			FieldsUtil.adicionarOuRemoverPane(hBoxVersaoPadrao, hBoxVersaoCFe,
					mainContext.getEmissaoSAT().getValue().booleanValue());
		});
		mainContext.getEmissaoNFSE().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(hBoxVersaoPadrao, hBoxVersaoNFSe,
					mainContext.getEmissaoNFSE().getValue().booleanValue());
		});
	}

	/**
	 * The NFC-e tax row is taken out first and put back last, according to the NFC-e flag, so its
	 * re-insertion follows the NFe version and sync rows within vBoxProcessamento.
	 */
	private void atualizarHboxProcessamento() {
		FieldsUtil.adicionarOuRemoverPane(vBoxProcessamento, hBoxImpostosNFCe, false);
		FieldsUtil.adicionarOuRemoverPane(hBoxVersaoPadrao, hBoxVersaoNFe,
				mainContext.getEmissaoNFE().getValue().booleanValue());
		FieldsUtil.adicionarOuRemoverPane(vBoxProcessamento, hBoxIndSinc,
				mainContext.getEmissaoNFE().getValue().booleanValue());
		FieldsUtil.adicionarOuRemoverPane(vBoxProcessamento, vBoxIndSic,
				mainContext.getEmissaoNFE().getValue().booleanValue());
		FieldsUtil.adicionarOuRemoverPane(vBoxProcessamento, hBoxImpostosNFCe,
				mainContext.getEmissaoNFCE().getValue().booleanValue());
	}

	/**
	 * Whatever TIPO_AMBIENTE.fromValue maps to production selects rbProducao; every other
	 * environment selects rbHomologacao.
	 */
	private void preencherRadioButtonTipoAmbiente(Integer tipoAmbiente) {
		if (TIPO_AMBIENTE.fromValue(tipoAmbiente).isProducao()) {
			rbProducao.setSelected(true);
		} else {
			rbHomologacao.setSelected(true);
		}
	}

	/**
	 * The stored integer goes through CtesNFE.INDSINC_ME; any value not reported as synchronous
	 * selects rbAssincrono.
	 */
	private void preencherRadioButtonProcessamento(Integer processamento) {
		if (CtesNFE.INDSINC_ME.from(processamento).isSincrono()) {
			rbSincrono.setSelected(true);
		} else {
			rbAssincrono.setSelected(true);
		}
	}

	@Override
	public void salvar() {
		// The IBPT flag for a model is only written while that model's emission is enabled, so
		// disabling CF-e or NFC-e keeps the previously stored setting.
		if (mainContext.getEmissaoSAT().getValue()) {
			config.setProperty(MOTOR_KEYS.RECEPCAO_DEVE_CALCULAR_IMPOSTOS_APROXIMADOS_CONFORME_IBPT_PARA_CFE,
					Boolean.valueOf(cbCalcularImpostosCFe.isSelected()));
		}

		if (mainContext.getEmissaoNFCE().getValue()) {
			config.setProperty(MOTOR_KEYS.RECEPCAO_DEVE_CALCULAR_IMPOSTOS_APROXIMADOS_CONFORME_IBPT_PARA_NFCE,
					Boolean.valueOf(cbCalcularImpostosNFCe.isSelected()));
		}

		// O CNPJ da software house depende do ambiente selecionado
		if (houveAlteracaoTipoAmbiente()) {
			// One of two fixed CNPJ values is written, chosen by the radio selection, and only
			// when the environment actually changed.
			if (rbProducao.isSelected()) {
				config.setProperty(MEConfig.ME_KEYS.CNPJ_SOFTWARE_HOUSE, "12345678000195");
			} else {
				config.setProperty(MEConfig.ME_KEYS.CNPJ_SOFTWARE_HOUSE, "98765432000198");
			}
		}

		// If neither radio is selected the environment saved is HOMOLOGACAO, because only
		// rbProducao is tested.
		config.setProperty(MTPConfig.MTP_KEYS.AMBIENTE,
				Integer.valueOf(
						rbProducao.isSelected() ? TIPO_AMBIENTE.PRODUCAO.getValue() : TIPO_AMBIENTE.HOMOLOGACAO.getValue()));
		// Asynchronous is stored as 0 and anything else as 1; for example choosing rbSincrono
		// saves 1, which preencherRadioButtonProcessamento must map back to synchronous on the
		// next load.
		config.setProperty(MEConfig.ME_KEYS.CONVERSOR_NFE310_INDSINC_PADRAO,
				Integer.valueOf(rbAssincrono.isSelected() ? 0 : 1));
		// Version choices are saved for every model, including those whose rows are currently
		// hidden, so a hidden box still writes the value it was filled with.
		config.setProperty(MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA, choiceBoxVersaoNFe.getValue());
		config.setProperty(MEConfig.ME_KEYS.NFCE_VERSAO_PREFERIDA, choiceBoxVersaoNFCe.getValue());
		config.setProperty(MEConfig.ME_KEYS.CTE_VERSAO_PREFERIDA, choiceBoxVersaoCTe.getValue());
		config.setProperty(MEConfig.ME_KEYS.MDFE_VERSAO_PREFERIDA, choiceBoxVersaoMDFe.getValue());
		config.setProperty(MEConfig.ME_KEYS.VERSAO_SAT, choiceBoxVersaoCFe.getValue());
		config.setProperty(MEConfig.ME_KEYS.NFSE_VERSAO_PREFERIDA, choiceBoxVersaoNFSe.getValue());
	}

	/**
	 * Compares the environment returned by config.getAmbiente() with the radio selection, and is
	 * evaluated before MTP_KEYS.AMBIENTE is written in salvar. For example, stored homologation
	 * with rbProducao selected returns true; if neither radio is selected it returns false.
	 */
	private boolean houveAlteracaoTipoAmbiente() {
		TIPO_AMBIENTE tipoAmbienteAtual = TIPO_AMBIENTE.fromValue(Integer.valueOf(config.getAmbiente().getValue()));
		return (tipoAmbienteAtual.isHomologacao() && rbProducao.isSelected())
				|| (tipoAmbienteAtual.isProducao() && rbHomologacao.isSelected());
	}

	@Override
	public boolean validar() {
		return true;
	}
}
