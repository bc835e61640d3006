/*
 * Shows and edits the contingency settings for the NFe, NFCe, CTe and MDFe models, plus automatic
 * NFCe contingency and the timing values, all held in an MTPConfig taken from the main context.
 * FXML calls initialize, which first copies the stored values into the controls and only then
 * registers listeners, so loading a contingency type opens no confirmation dialog. Listeners then
 * keep each model's section in step with the main context's emission flags and ask for
 * confirmation before a contingency type is chosen. validar reports the first invalid field with a
 * message, and salvar writes the controls back into the config and passes that config to the main
 * context.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.enums.RESPOSTA;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Works as one tab of a settings screen through TabConfig. The FXML-injected fields are filled
 * from the config at startup and are read back only in validar and salvar.
 */
public class TabContingenciaController implements TabConfig {
	
	// Contingência Geral
	@FXML protected VBox vBoxGeralContingencia;
	
	// Notificação Timeout
	@FXML public VBox vBoxNotificacao;
    @FXML public TextField tfMinutosNotificacao;
    @FXML protected Button btnAumentarMinutosNotificacao;
    @FXML protected Button btnDiminuirMinutosNotificacao;
    @FXML public TextField tfTimeoutConsultaSaude;
    @FXML protected Button btnAumentarTimeoutConsultaSaude;
    @FXML protected Button btnDiminuirTimeoutConsultaSaude;
	
	// Contingência NFE
	@FXML protected VBox vBoxNFe;
	/**
	 * Holds wrappers rather than raw TIPO_EMISSAO values, so the box shows each type's description
	 * and can be matched against a freshly built wrapper of the same type.
	 */
	@FXML protected ChoiceBox<ChoiceTipoEmissao> choiceBoxTpEmissNFe;
	@FXML protected VBox vBoxJustificativaNFe;
	@FXML protected TextArea taJustificativaContingenciaNFe;
	
	// Contingência NFCE
	@FXML protected VBox vBoxNFCe;
	@FXML protected ChoiceBox<ChoiceTipoEmissao> choiceBoxTpEmissNFCe;
	@FXML protected VBox vBoxJustificativaNFCe;
	@FXML protected TextArea taJustificativaContingenciaNFCe;
	
	// Contingência automática NFCE
	@FXML protected VBox vBoxContingenciaAutoNfce;
	@FXML protected RadioButton rbContingenciaAutoNfce;
	@FXML protected VBox vBoxJustificativaAutoNfce;
	@FXML protected Button btnAumentarIntervaloMinimo;
    @FXML protected Button btnDiminuirIntervaloMinimo;
    @FXML protected TextField tfIntervaloMinimo;
	@FXML protected TextArea taContingenciaAutoNfce;
	
    // Contingencia incremental automatica
    @FXML protected VBox vBoxContingenciaIncrementalNfce;
    @FXML protected RadioButton rbContingenciaIncrementalNfce;
    @FXML protected VBox vBoxJustificativaIncrementalNfce;
    @FXML protected Button btnAumentarIntervaloMinimoIncremental;
    @FXML protected Button btnDiminuirIntervaloMinimoIncremental;
    @FXML protected TextField tfIntervaloMinimoIncremental;
    @FXML protected TextArea taContingenciaIncrementalNfce;
	
    // Contingência CTE
	@FXML protected VBox vBoxCTe;
	@FXML protected ChoiceBox<ChoiceTipoEmissao> choiceBoxTpEmissCTe;
	@FXML protected VBox vBoxJustificativaCTe;
	@FXML protected TextArea taJustificativaContingenciaCTe;
	
	// Contingência MDFE
	@FXML protected VBox vBoxMDFe;
	@FXML protected ChoiceBox<ChoiceTipoEmissao> choiceBoxTpEmissMDFe;
	
	/**
	 * Shared config object: it is read at startup and written in salvar, and the same instance is
	 * handed to mainContext.setContingenciaAtivada.
	 */
	private MTPConfig config;
	private MainContext mainContext;
	
	/**
	 * Minimum trimmed length of every justification text checked in validar and
	 * validarContingenciaAutomatica.
	 */
	private static final int TAMANHO_MINIMO_JUSTIFICATIVA = 15;
	/**
	 * Caps only tfIntervaloMinimo at 3 characters. The incremental interval field gets no such
	 * limit.
	 */
	private static final int TAMANHO_MAXIMO_CAMPO_INTERVALO_MINIMO = 3;
	
	/**
	 * Takes the default preferences config once, at construction. Later edits to the preferences
	 * are not seen unless they reach this same object.
	 */
	public TabContingenciaController(MainContext mainContext) {
		this.config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
		this.mainContext = mainContext;
	}
	
	@FXML
	public void initialize() {
		// Values must be in place before the listeners below exist. Otherwise setting a stored
		// contingency type would fire addListener's confirmation dialog during startup.
		inicializarCampos();
		inicializarMascarasCampos();
		
		// Tells the main context which contingency state is active, based on the config as loaded
		// before any edits.
		mainContext.setContingenciaAtivada(this.config);
		
		configurarEventosVisibilidade();
		configurarEventosChoiceBoxes();
	}
	
	private void inicializarMascarasCampos() {
		// The two notification and health-check fields accept values from 1 up, and the automatic
		// interval accepts 0 up.
		MaskFieldUtil.minValueNumericField(tfIntervaloMinimo, 0);
		MaskFieldUtil.minValueNumericField(tfMinutosNotificacao, 1);
		MaskFieldUtil.minValueNumericField(tfTimeoutConsultaSaude, 1);
		MaskFieldUtil.maxField(tfIntervaloMinimo, TAMANHO_MAXIMO_CAMPO_INTERVALO_MINIMO);
	}

	/**
	 * Order matters only in part: the sections must be set up before the choice boxes are filled,
	 * and the radio buttons are set here while no listener watches them yet.
	 */
	private void inicializarCampos() {
		inicializarVisibilidadeVboxes();
		inicializarChoicesTiposEmissao();
		configurarTiposEmissaoAndJustificativas();
		configurarContingenciaAutoNfce();
		configurarNotificacaoContingenciaAtivada();
		configurarIntervaloMonitoramentoServicoSaude();
	}

	/**
	 * Blocks until the user answers. Only an explicit YES counts as confirmation, so any other
	 * answer is treated as a refusal.
	 */
	private boolean confirmarAtivacaoContingencia() {
		RESPOSTA resp = Mensagem.confirmar("Emissão em Contingência.\n"
				+ "Tem certeza que deseja configurar a emissão em contingência?\n"
				+ "Lembre-se que você deve voltar para emissão normal quando a comunicação com a Sefaz for reestabelecida");
		return resp == RESPOSTA.YES;
	}
	
	/**
	 * MDFe gets no listener, so choosing a contingency type for MDFe asks for no confirmation and
	 * shows no justification area.
	 */
	private void configurarEventosChoiceBoxes() {
		addListener(choiceBoxTpEmissNFe, vBoxNFe, vBoxJustificativaNFe);
		addListener(choiceBoxTpEmissNFCe, vBoxNFCe, vBoxJustificativaNFCe);
		addListener(choiceBoxTpEmissCTe, vBoxCTe, vBoxJustificativaCTe);
	}

	/**
	 * Shared selection handler for one model: the choice box, the model's section and the
	 * justification pane inside that section.
	 */
	private void addListener(ChoiceBox<ChoiceTipoEmissao> choiceBoxTpEmissao, VBox vbox, VBox vBoxJust) {
		choiceBoxTpEmissao.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Reads newValue directly, so the handler expects a non-null selection.
			boolean valorNovoEhContingencia = newValue.isContingencia();
			
			// Returning to a normal type needs no confirmation. A contingency type is kept only if
			// confirmed, and then the justification pane is inserted at index 2 of the section.
			if (!valorNovoEhContingencia || (valorNovoEhContingencia && confirmarAtivacaoContingencia())) {
				FieldsUtil.adicionarOuRemoverPane(vbox, vBoxJust, valorNovoEhContingencia, 2);
			}
			// Recusou a confirmação da contingência. Então volta valor padrao
			else {
				// Selecting SEFAZ_NORMAL fires this same listener again with a non-contingency
				// value, and that second pass hides the justification pane. The new wrapper
				// matches the list item because equals compares the wrapped type.
				choiceBoxTpEmissao.getSelectionModel().select(new ChoiceTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL));
			}
		});
	}

	/**
	 * Each listener re-reads the flag from the main context and adds or removes the model's
	 * section from the general box. The same check is run once at startup by
	 * inicializarVisibilidadeVboxes.
	 */
	private void configurarEventosVisibilidade() {
		mainContext.getEmissaoNFE().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(vBoxGeralContingencia, vBoxNFe, mainContext.getEmissaoNFE().get());
		});
		mainContext.getEmissaoNFCE().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(vBoxGeralContingencia, vBoxNFCe, mainContext.getEmissaoNFCE().get());
		});
		mainContext.getEmissaoCTE().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(vBoxGeralContingencia, vBoxCTe, mainContext.getEmissaoCTE().get());
		});
		mainContext.getEmissaoMDFE().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(vBoxGeralContingencia, vBoxMDFe, mainContext.getEmissaoMDFE().get());
		});
		
		// The two radio buttons act as a mutually exclusive pair: choosing one hides the other's
		// pane and clears it. For example, choosing incremental while automatic is on leaves only
		// incremental selected.
		rbContingenciaAutoNfce.selectedProperty().addListener(
				(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
					if (rbContingenciaAutoNfce.isSelected()) {
						FieldsUtil.adicionarPane(vBoxContingenciaAutoNfce, vBoxJustificativaAutoNfce);
						FieldsUtil.removerPane(vBoxContingenciaIncrementalNfce, vBoxJustificativaIncrementalNfce);
						// Clearing the other button fires its own listener, which takes its else
						// branch and removes the pane again.
						rbContingenciaIncrementalNfce.setSelected(false);
					}
					else {
						FieldsUtil.removerPane(vBoxContingenciaAutoNfce, vBoxJustificativaAutoNfce);
					}
				});
		
		
		rbContingenciaIncrementalNfce.selectedProperty().addListener(
				(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
					if (rbContingenciaIncrementalNfce.isSelected()) {
						FieldsUtil.adicionarPane(vBoxContingenciaIncrementalNfce, vBoxJustificativaIncrementalNfce);
						FieldsUtil.removerPane(vBoxContingenciaAutoNfce, vBoxJustificativaAutoNfce);
						rbContingenciaAutoNfce.setSelected(false);
					}
					else {
						FieldsUtil.removerPane(vBoxContingenciaIncrementalNfce, vBoxJustificativaIncrementalNfce);
					}
				});
		
	}
	
	/**
	 * Each list starts with SEFAZ_NORMAL followed by the contingency types allowed for that model.
	 * For example, NFe offers SEFAZ_NORMAL, FS and FSDA, while NFCe offers SEFAZ_NORMAL and
	 * OFF_NFCE.
	 */
	private void inicializarChoicesTiposEmissao() {
		choiceBoxTpEmissNFe.setItems(
				getListaChoiceWrappers(TIPO_EMISSAO.FS, TIPO_EMISSAO.FSDA)
		);
		
		choiceBoxTpEmissNFCe.setItems(
				getListaChoiceWrappers(TIPO_EMISSAO.OFF_NFCE)
		);
		
		choiceBoxTpEmissCTe.setItems(
				getListaChoiceWrappers(TIPO_EMISSAO.FSDA)
		);
		
		choiceBoxTpEmissMDFe.setItems(
				getListaChoiceWrappers(TIPO_EMISSAO.FS)
		);
	}
	
	/**
	 * Builds a list whose first entry is always SEFAZ_NORMAL, followed by the given types in
	 * argument order. With no arguments the list holds only SEFAZ_NORMAL.
	 */
	private ObservableList<ChoiceTipoEmissao> getListaChoiceWrappers(TIPO_EMISSAO...tiposEmissaoContingencia){
		List<ChoiceTipoEmissao> choiceTiposEmissao = new ArrayList<ChoiceTipoEmissao>();
		
		choiceTiposEmissao.add(new ChoiceTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL));
		
		for (TIPO_EMISSAO tipoEmissao : tiposEmissaoContingencia) {
			choiceTiposEmissao.add(new ChoiceTipoEmissao(tipoEmissao));
		}
		
		// Because the backing list is unmodifiable, calls that would change the items through the
		// returned list throw instead.
		return FXCollections.observableList(Collections.unmodifiableList(choiceTiposEmissao));
	}
	
	/**
	 * Shows only the sections of models the main context has enabled for emission.
	 */
	private void inicializarVisibilidadeVboxes() {
		FieldsUtil.adicionarOuRemoverPane(vBoxGeralContingencia, vBoxNFe, mainContext.getEmissaoNFE().get());
		FieldsUtil.adicionarOuRemoverPane(vBoxGeralContingencia, vBoxNFCe, mainContext.getEmissaoNFCE().get());
		FieldsUtil.adicionarOuRemoverPane(vBoxGeralContingencia, vBoxCTe, mainContext.getEmissaoCTE().get());
		FieldsUtil.adicionarOuRemoverPane(vBoxGeralContingencia, vBoxMDFe, mainContext.getEmissaoMDFE().get());
	}
	
	/**
	 * Puts each model's stored emission type into its choice box. The justification pane is shown
	 * directly here because the choice listeners are not registered yet.
	 */
	private void configurarTiposEmissaoAndJustificativas() {
		TIPO_EMISSAO tipoEmissaoNFe = config.getTipoEmissao(MODELO_ME.NFE);
		TIPO_EMISSAO tipoEmissaoNFCe = config.getTipoEmissao(MODELO_ME.NFCE);
		TIPO_EMISSAO tipoEmissaoCTe = config.getTipoEmissao(MODELO_ME.CTE);
		TIPO_EMISSAO tipoEmissaoMDFe = config.getTipoEmissao(MODELO_ME.MDFE);
		
		// A new wrapper is passed, and it matches the list entry through the reflection-based
		// equals.
		choiceBoxTpEmissNFe.setValue(new ChoiceTipoEmissao(tipoEmissaoNFe));
		FieldsUtil.adicionarOuRemoverPane(vBoxNFe, vBoxJustificativaNFe, tipoEmissaoNFe.isContingencia());
		taJustificativaContingenciaNFe.setText(config.getString(MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA));
		
		choiceBoxTpEmissNFCe.setValue(new ChoiceTipoEmissao(tipoEmissaoNFCe));
		FieldsUtil.adicionarOuRemoverPane(vBoxNFCe, vBoxJustificativaNFCe, tipoEmissaoNFCe.isContingencia());
		taJustificativaContingenciaNFCe.setText(config.getString(MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA_NFCE));
		
		choiceBoxTpEmissCTe.setValue(new ChoiceTipoEmissao(tipoEmissaoCTe));
		FieldsUtil.adicionarOuRemoverPane(vBoxCTe, vBoxJustificativaCTe, tipoEmissaoCTe.isContingencia());
		taJustificativaContingenciaCTe.setText(config.getString(MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA_CTE));
		
		// MDFe has no justification text area, so only the type is set.
		choiceBoxTpEmissMDFe.setValue(new ChoiceTipoEmissao(tipoEmissaoMDFe));
	}
	
	/**
	 * Loads both automatic NFCe modes. The two modes share one justification key, so both text
	 * areas start with the same text.
	 */
	private void configurarContingenciaAutoNfce() {
		boolean automatica = config.getBoolean(MTPConfig.MTP_KEYS.ATIVAR_CONTINGENCIA_AUTOMATICAMENTE);
		boolean incremental = config.getBoolean(MOTOR_KEYS.ATIVAR_CONTINGENCIA_INCREMENTAL);
		
		String justificativa = config.getString(MEConfig.ME_KEYS.CONTINGENCIA_AUTOMATICA_NFCE_JUSTIFICATIVA);
		
		btnAumentarIntervaloMinimo.setOnAction((event) -> FieldsUtil.aumentarValorTextField(tfIntervaloMinimo));
        btnDiminuirIntervaloMinimo.setOnAction((event) -> FieldsUtil.diminuirValorTextField(tfIntervaloMinimo));
		
		// Falls back to "3" when the key is absent. The incremental interval below falls back to
		// "20".
		tfIntervaloMinimo.setText(config.getString("INTERVALO_SEGUNDOS_ACIONAR_CONTINGENCIA_AUTOMATICA", "3"));
		taContingenciaAutoNfce.setText(justificativa);
		
		// Visibilidade de campos
		FieldsUtil.adicionarOuRemoverPane(vBoxContingenciaAutoNfce, vBoxJustificativaAutoNfce, automatica);
		// auto ativa
		if (automatica) {
			// No radio listener exists yet, so selecting a button here does not clear the other
			// one. If both stored flags are true, both buttons start selected.
			rbContingenciaAutoNfce.setSelected(true);
		}
		
		// incremental
		btnAumentarIntervaloMinimoIncremental.setOnAction((event) -> FieldsUtil.aumentarValorTextField(tfIntervaloMinimoIncremental));
	    btnDiminuirIntervaloMinimoIncremental.setOnAction((event) -> FieldsUtil.diminuirValorTextField(tfIntervaloMinimoIncremental));
		tfIntervaloMinimoIncremental.setText(config.getString("INTERVALO_SEGUNDOS_ACIONAR_CONTINGENCIA_INCREMENTAL", "20"));
		taContingenciaIncrementalNfce.setText(justificativa);
		// Visibilidade
		FieldsUtil.adicionarOuRemoverPane(vBoxContingenciaIncrementalNfce, vBoxJustificativaIncrementalNfce, incremental);
		// With both selected, validarContingenciaAutomatica checks the incremental fields, while
		// contingenciaAutomatica saves the automatic mode, because its automatic branch is tested
		// first.
		if (incremental) {
			rbContingenciaIncrementalNfce.setSelected(true);
		}
		
		
	}
	
	
    /**
     * Loads the notification minutes and wires the plus and minus buttons to step that field.
     */
    private void configurarNotificacaoContingenciaAtivada() {
        // timeout
        tfMinutosNotificacao.setText(config.getString(MTPConfig.MTP_KEYS.MINUTOS_NOTIFICAR_CONTINGENCIA_ATIVADA));
        btnAumentarMinutosNotificacao.setOnAction((event) -> FieldsUtil.aumentarValorTextField(tfMinutosNotificacao));
        btnDiminuirMinutosNotificacao.setOnAction((event) -> FieldsUtil.diminuirValorTextField(tfMinutosNotificacao));
    }
    
    /**
     * Loads the health-check timeout and wires its plus and minus buttons the same way as the
     * notification minutes.
     */
    private void configurarIntervaloMonitoramentoServicoSaude() {
        tfTimeoutConsultaSaude.setText(config.getString(MOTOR_KEYS.TIMEOUT_MONITORAMENTO_SERVICO_SAUDE));
        btnAumentarTimeoutConsultaSaude.setOnAction((event) -> FieldsUtil.aumentarValorTextField(tfTimeoutConsultaSaude));
        btnDiminuirTimeoutConsultaSaude.setOnAction((event) -> FieldsUtil.diminuirValorTextField(tfTimeoutConsultaSaude));
    }

	/**
	 * Writes the current controls into config without checking them, so validity depends on
	 * validar having accepted them.
	 */
	@Override
	public void salvar() {
	    // Runs first; it writes the health-check timeout and the notification minutes on every
	    // save.
	    contingenciaAutomatica();
		
	    // CONTINGENCIA
		config.setProperty(MOTOR_KEYS.TIPO_EMISSAO_ATIVO, choiceBoxTpEmissNFe.getValue().tpEmissao);
		// The justification pane has no effect on these writes: whatever type each box shows is
		// written, normal or contingency.
		config.setProperty(MOTOR_KEYS.TIPO_EMISSAO_ATIVO_NFCE, choiceBoxTpEmissNFCe.getValue().tpEmissao);
		config.setProperty(MOTOR_KEYS.TIPO_EMISSAO_ATIVO_CTE, choiceBoxTpEmissCTe.getValue().tpEmissao);
		config.setProperty(MOTOR_KEYS.TIPO_EMISSAO_ATIVO_MDFE, choiceBoxTpEmissMDFe.getValue().tpEmissao);
		
		// JUSTIFICATIVA
		if (StringUtils.isNotBlank(taJustificativaContingenciaNFe.getText())) {
			// Justifications are written only when not blank, so clearing a text area keeps the
			// previously stored justification.
			config.setProperty(MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA, taJustificativaContingenciaNFe.getText());
			// The start timestamp is set to the current time on every save with a non-blank
			// justification, not just when contingency is first chosen.
			config.setProperty(MEConfig.ME_KEYS.CONTINGENCIA_TIMESTAMP_INICIO, new Date().getTime());
		}
		
		if (StringUtils.isNotBlank(taJustificativaContingenciaNFCe.getText())) {
			config.setProperty(MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA_NFCE, taJustificativaContingenciaNFCe.getText());
			config.setProperty(MEConfig.ME_KEYS.CONTINGENCIA_TIMESTAMP_INICIO_NFCE, new Date().getTime());
		}
		
		if (StringUtils.isNotBlank(taJustificativaContingenciaCTe.getText())) {
			config.setProperty(MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA_CTE, taJustificativaContingenciaCTe.getText());
			config.setProperty(MEConfig.ME_KEYS.CONTINGENCIA_TIMESTAMP_INICIO, new Date().getTime());
		}
		
		// Runs after all writes, so the main context sees the saved state rather than the one
		// loaded in initialize.
		mainContext.setContingenciaAtivada(this.config);
	}

	/**
	 * Uses an else-if chain, so at most one message is shown per call, checked in the order NFe,
	 * NFCe, automatic NFCe, CTe and then the interval.
	 */
	@Override
	public boolean validar() {
		boolean result = true;
		
		// A justification is required only when the selected type is a contingency type. With
		// SEFAZ_NORMAL any text, even empty, passes.
		if (choiceBoxTpEmissNFe.getValue().isContingencia() && isJustificativaInvalida(taJustificativaContingenciaNFe)) {
			String warn = String.format("Informe uma justificativa com pelo menos %s caracteres para a contingência selecionada para o modelo %s", TAMANHO_MINIMO_JUSTIFICATIVA, MODELO_ME.NFE.getDescricao());
			Mensagem.validacao(warn, "Justificativa Inválida");
			result = false;
		}
		else if (choiceBoxTpEmissNFCe.getValue().isContingencia() && isJustificativaInvalida(taJustificativaContingenciaNFCe)) {
			String warn = String.format("Informe uma justificativa com pelo menos %s caracteres para a contingência selecionada para o modelo %s", TAMANHO_MINIMO_JUSTIFICATIVA, MODELO_ME.NFCE.getDescricao());
			Mensagem.validacao(warn, "Justificativa Inválida");
			result = false;
		}
		else if (!validarContingenciaAutomatica()) {
			result = false;
		}
		else if (choiceBoxTpEmissCTe.getValue().isContingencia() && isJustificativaInvalida(taJustificativaContingenciaCTe)) {
			String warn = String.format("Informe uma justificativa com pelo menos %s caracteres para a contingência selecionada para o modelo %s", TAMANHO_MINIMO_JUSTIFICATIVA, MODELO_ME.CTE.getDescricao());
			Mensagem.validacao(warn, "Justificativa Inválida");
			result = false;
		}
		else if (!NumberUtils.isDigits(tfIntervaloMinimo.getText().trim())) {
			// isDigits accepts only unsigned digits, so an empty field, "-1" or "2.5" all reach
			// this message. This check reads tfIntervaloMinimo whichever radio button is selected.
			Mensagem.validacao("Intervalo Mínimo deve ser um número inteiro positivo", "Intervalo Mínimo inválido!");
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Returns true at once when neither automatic mode is selected. Otherwise it checks the
	 * justification and the interval of the selected mode and shows one message on the first
	 * failure.
	 */
	private boolean validarContingenciaAutomatica() {
		boolean contingenciaAtiva = rbContingenciaAutoNfce.isSelected() || rbContingenciaIncrementalNfce.isSelected();
		// caso não tem o tipo automatico ativado na configuracao, nenhum outro
		// campo é verificado
		if (!contingenciaAtiva) {
			return true;
		}
		
		// agora sei qual campo usar
		TextArea justificativa = null;
		// If both buttons are selected, the second if overwrites these with the incremental
		// fields, so incremental is the one checked.
		TextField intervaloMinimo = null;
		
		if (rbContingenciaAutoNfce.isSelected()) {
			justificativa = taContingenciaAutoNfce;
			intervaloMinimo = tfIntervaloMinimo;
		}
		
		if (rbContingenciaIncrementalNfce.isSelected()) {
			justificativa = taContingenciaIncrementalNfce;
			intervaloMinimo = tfIntervaloMinimoIncremental;
		}
		
		
        // Uses the NFCe description in the message because both automatic modes apply only to
        // NFCe.
        if (isJustificativaInvalida(justificativa)) {
            String warn = String.format(
                    "Informe uma justificativa com pelo menos %s caracteres para a contingência selecionada para o modelo %s",
                    TAMANHO_MINIMO_JUSTIFICATIVA, MODELO_ME.NFCE.getDescricao());
            Mensagem.validacao(warn, "Justificativa Inválida");
            return false;
        }
        
        if (intervaloMinimo != null) {
            // Reached only with a mode selected, so intervaloMinimo points at that mode's field.
            // Empty or non-numeric text counts as -1, so it gets the message below.
            int interv = NumberUtils.toInt(intervaloMinimo.getText().trim(), -1);
            if (interv < 0) {
                String warn = String.format(
                        "Informe um tempo mínimo de acionamento automático de contingência maior do que 3 (três) segundos. Tempo informado: %s segundos",
                        intervaloMinimo.getText());
                Mensagem.validacao(warn, "Tempo mínimo de acionamento automático de contingência");
                return false;
            }
        }
        
        
        return true;
	}
	
	/**
	 * A null area counts as valid, not invalid, so a caller with no field selected passes this
	 * check.
	 */
	private boolean isJustificativaInvalida(TextArea justificativa) {
	    if (justificativa == null) {
	        return false;
	    }
	    // A trimmed text shorter than 15 characters counts as invalid. For example, "falha na
	    // sefaz!" (15 chars) passes. A blank text is always invalid.
	    return justificativa.getText().trim().length() < TAMANHO_MINIMO_JUSTIFICATIVA;
	}
	
	/**
	 * Wraps an emission type for the choice boxes: toString supplies the visible label, and
	 * isContingencia passes through to the wrapped type.
	 */
	private static class ChoiceTipoEmissao {
		/**
		 * Only field, so the reflection-based equals and hashCode compare wrappers by this type
		 * alone.
		 */
		private final TIPO_EMISSAO tpEmissao;

		ChoiceTipoEmissao(TIPO_EMISSAO tpEmissao) {
			this.tpEmissao = tpEmissao;
		}
		
		boolean isContingencia() {
			return tpEmissao.isContingencia();
		}
		
		@Override
		public String toString() {
			return tpEmissao.getDescricao();
		}
		
		/**
		 * Two wrappers of the same TIPO_EMISSAO are equal, which lets setValue and select take a
		 * new wrapper and match the list entry.
		 */
		@Override
		public boolean equals(Object obj) {
			return EqualsBuilder.reflectionEquals(this, obj);
		}
		
		@Override
		public int hashCode() {
			return HashCodeBuilder.reflectionHashCode(this); 
		}
	}
	
	/**
	 * Always writes the health-check timeout and the notification minutes as raw text, then writes
	 * the automatic-mode flags so that at most one of the two is stored as true.
	 */
	private void contingenciaAutomatica() {
	    config.setProperty(MOTOR_KEYS.TIMEOUT_MONITORAMENTO_SERVICO_SAUDE, tfTimeoutConsultaSaude.getText());
	    config.setProperty(MTPConfig.MTP_KEYS.MINUTOS_NOTIFICAR_CONTINGENCIA_ATIVADA, tfMinutosNotificacao.getText());
	    
	    // se nao vai ter contingencia, seta para false ambas as opcoes.
	    if (!rbContingenciaAutoNfce.isSelected() && !rbContingenciaIncrementalNfce.isSelected()) {
            // Neither mode selected: both flags are set to false and the justification and
            // interval keys keep their stored values.
            config.setProperty(MTPConfig.MTP_KEYS.ATIVAR_CONTINGENCIA_AUTOMATICAMENTE, false);
            config.setProperty(MOTOR_KEYS.ATIVAR_CONTINGENCIA_INCREMENTAL, false);
	        return;
	    }
	    
	    // Checked before incremental, so if both buttons are selected the automatic mode is saved
	    // and incremental is stored as false.
	    if (rbContingenciaAutoNfce.isSelected()) {
	        config.setProperty(MTPConfig.MTP_KEYS.ATIVAR_CONTINGENCIA_AUTOMATICAMENTE, true);
	        config.setProperty(MEConfig.ME_KEYS.CONTINGENCIA_AUTOMATICA_NFCE_JUSTIFICATIVA, taContingenciaAutoNfce.getText());
	        config.setProperty("INTERVALO_SEGUNDOS_ACIONAR_CONTINGENCIA_AUTOMATICA", tfIntervaloMinimo.getText());
	        config.setProperty(MOTOR_KEYS.ATIVAR_CONTINGENCIA_INCREMENTAL, false);
	        
	        return;
	    }
	    
	    // aqui é porque vou setar o incremental automatico
	    config.setProperty(MTPConfig.MTP_KEYS.ATIVAR_CONTINGENCIA_AUTOMATICAMENTE, false);
	    
        // Stores the incremental flag together with its own interval key, but under the same
        // justification key that the automatic mode uses.
        if (rbContingenciaIncrementalNfce.isSelected()) {
            config.setProperty(MOTOR_KEYS.ATIVAR_CONTINGENCIA_INCREMENTAL, true);
            config.setProperty(MEConfig.ME_KEYS.CONTINGENCIA_AUTOMATICA_NFCE_JUSTIFICATIVA, taContingenciaIncrementalNfce.getText());
            config.setProperty("INTERVALO_SEGUNDOS_ACIONAR_CONTINGENCIA_INCREMENTAL", tfIntervaloMinimoIncremental.getText());
            config.setProperty(MTPConfig.MTP_KEYS.ATIVAR_CONTINGENCIA_AUTOMATICAMENTE, false);
            
            return;
        }
        
        config.setProperty(MOTOR_KEYS.ATIVAR_CONTINGENCIA_INCREMENTAL, false);
        
	}
	
}
