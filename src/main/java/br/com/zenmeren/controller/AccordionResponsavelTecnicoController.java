/*
 * Builds the responsible-technician panel and keeps it in step with the emission flags: one
 * TitledPane per document model (NFe, NFC-e, CT-e, MDF-e), each holding one checkbox per state. On
 * initialize, each pane is shown or hidden from the emission flags in MainContext and gets its
 * checkboxes once, and active panes are ticked from the stored configuration. Listeners then
 * repeat the show/hide and ticking whenever a flag changes, and restore the fixed pane order.
 * salvar writes the ticked states back to the same configuration keys, joined with the same
 * separator used to read them.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.ModelosAtivos;
import br.com.zenmeren.util.UF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AccordionResponsavelTecnicoController implements TabConfig, ModelosAtivos {
	
	/**
	 * Shared by reading and saving, so a list saved as "SP|RJ" is read back in the same form.
	 */
	private static final String CONFIG_SEPARATOR = "|";
	private MTPConfig config;
	
	private MainContext mainContext;

	@FXML
	protected Accordion accordionResponsavelTecnico;
	
	@FXML
	protected FlowPane paneCheckBoxNFe;
	
	@FXML
	protected FlowPane paneCheckBoxNFCe;
	
	@FXML
	protected FlowPane paneCheckBoxCTe;
	
	@FXML
	protected FlowPane paneCheckBoxMDFe;
	
	@FXML
	protected TitledPane tpNFe;
	
	@FXML
	protected TitledPane tpNFCe;
	
	@FXML
	protected TitledPane tpCTe;
	
	@FXML
	protected TitledPane tpMDFe;
	
	public AccordionResponsavelTecnicoController(MainContext mainContext) {
		super();
		// The preferences object is fetched once here, and every load and save in this controller
		// goes through it.
		this.config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
		this.mainContext = mainContext;
	}
	
	@FXML
	public void initialize() {
		// Checkboxes must exist before the listeners fire, because the listeners only tick boxes
		// and never create them.
		inicializarCampos();
		configurarEventos();
	}

	private void inicializarCampos() {
		adicionaOuRemoveDadosRespTecnico(mainContext.getEmissaoNFE().getValue(), MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_NFE, paneCheckBoxNFe, tpNFe, true);
		adicionaOuRemoveDadosRespTecnico(mainContext.getEmissaoNFCE().getValue(), MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_NFCE, paneCheckBoxNFCe, tpNFCe, true);
		adicionaOuRemoveDadosRespTecnico(mainContext.getEmissaoCTE().getValue(), MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_CTE, paneCheckBoxCTe, tpCTe, true);
		adicionaOuRemoveDadosRespTecnico(mainContext.getEmissaoMDFE().getValue(), MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_MDFE, paneCheckBoxMDFe, tpMDFe, true);
	}

	/**
	 * isCriarCheckBoxes is true only from inicializarCampos; passing true again would append a
	 * second set of state checkboxes to the same pane. An inactive model is hidden, but its boxes
	 * keep whatever ticks they had.
	 */
	private void adicionaOuRemoveDadosRespTecnico(boolean isAtivo, MOTOR_KEYS keyDadosRespTecnico, FlowPane paneCheckBox, TitledPane titledPane, boolean isCriarCheckBoxes) {
		FieldsUtil.adicionarOuRemoverTitledPane(accordionResponsavelTecnico, titledPane, isAtivo);
		if (isCriarCheckBoxes) {
			criaCheckBoxes(paneCheckBox);
		}
		if (isAtivo) {
			String ufAtivas = carregaConfiguracaoFormatando(keyDadosRespTecnico);
			selecionaCheckBoxes(paneCheckBox, ufAtivas);
		}
	}

	/**
	 * Reinsere os TitledPanes ativos de acordo com a ordem NFe, NFC-e, CT-e e MDF-e
	 */
	private void garantirOrdemLayouts() {
		// lista com a ordem certa de exibição
		List<TitledPane> orderedLayouts = Arrays.asList(tpNFe, tpNFCe, tpCTe, tpMDFe);
		// lista com os layouts ativos ao momento
		List<Node> layoutsAtivos = new ArrayList<Node>(accordionResponsavelTecnico.getPanes());
		// limpa o conteudo do accordion
		accordionResponsavelTecnico.getPanes().clear();
		// adiciona os layouts ativos na ordem correta
		for (TitledPane layout : orderedLayouts) {
			// Only panes already present survive; for example, an accordion holding [tpCTe, tpNFe]
			// becomes [tpNFe, tpCTe].
			if (layoutsAtivos.contains(layout)){
				accordionResponsavelTecnico.getPanes().add(layout);
			}
		}
	}
	
	private void configurarEventos() {
		mainContext.getEmissaoNFE().addListener((observable, oldValue, newValue) -> {
			// The flag is read again from MainContext instead of using newValue; false keeps the
			// existing checkboxes and only re-ticks them from configuration.
			adicionaOuRemoveDadosRespTecnico(mainContext.getEmissaoNFE().getValue(), MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_NFE, paneCheckBoxNFe, tpNFe, false);
			garantirOrdemLayouts();
		});
		
		mainContext.getEmissaoNFCE().addListener((observable, oldValue, newValue) -> {
			adicionaOuRemoveDadosRespTecnico(mainContext.getEmissaoNFCE().getValue(), MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_NFCE, paneCheckBoxNFCe, tpNFCe, false);
			garantirOrdemLayouts();
		});
		
		mainContext.getEmissaoCTE().addListener((observable, oldValue, newValue) -> {
			adicionaOuRemoveDadosRespTecnico(mainContext.getEmissaoCTE().getValue(), MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_CTE, paneCheckBoxCTe, tpCTe, false);
			garantirOrdemLayouts();
		});
		
		mainContext.getEmissaoMDFE().addListener((observable, oldValue, newValue) -> {
			adicionaOuRemoveDadosRespTecnico(mainContext.getEmissaoMDFE().getValue(), MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_MDFE, paneCheckBoxMDFe, tpMDFe, false);
			garantirOrdemLayouts();
		});
	}
	
	/**
	 * Prefers the list form of the key, so ["SP", "RJ"] gives "SP|RJ". Otherwise it falls back to
	 * the plain string value, with a blank or missing value becoming an empty string, then
	 * uppercased; the list branch is not uppercased.
	 */
	private String carregaConfiguracaoFormatando(MOTOR_KEYS key) {
		List<String> ufsConfiguradas = config.getList(key);
		if (CollectionUtils.isNotEmpty(ufsConfiguradas)) {
			return StringUtils.join(ufsConfiguradas, CONFIG_SEPARATOR);
		}
		return StringUtils.defaultIfBlank(config.getString(key), StringUtils.EMPTY).toUpperCase();
	}

	private void criaCheckBoxes(FlowPane paneCheckboxes) {
		// One checkbox per state returned by UF.getSomenteEstados, labelled with its sigla, which
		// is also the text later matched and saved.
		for (UF uf: UF.getSomenteEstados()) {
			CheckBox checkbox = new CheckBox(uf.getSigla());
			checkbox.setPadding(new Insets(0, 40, 0, 0));
			paneCheckboxes.getChildren().add(checkbox);
		}
	}
	
	private void selecionaCheckBoxes(FlowPane paneCheckboxes, String ufAtivas) {
		for (Node node : paneCheckboxes.getChildren()) {
			CheckBox checkbox = (CheckBox) node;
			// Matching is by substring of the joined string: with ufAtivas "SP|RJ" the box "RJ" is
			// ticked and "MG" is not, and an empty string unticks every box. The cast assumes the
			// pane holds only the boxes made by criaCheckBoxes.
			checkbox.setSelected(ufAtivas.contains(checkbox.getText()));
		}
	}

	
	@Override
	public void salvar() {
		// Only active models are written, so the keys of inactive models keep their previous
		// stored value.
		if (mainContext.getEmissaoNFE().getValue()) {
			salvar(paneCheckBoxNFe, MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_NFE);
		}
		if (mainContext.getEmissaoNFCE().getValue()) {
			salvar(paneCheckBoxNFCe, MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_NFCE);
		}
		if (mainContext.getEmissaoCTE().getValue()) {
			salvar(paneCheckBoxCTe, MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_CTE);
		}
		if (mainContext.getEmissaoMDFE().getValue()) {
			salvar(paneCheckBoxMDFe, MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_MDFE);
		}
	}

	private void salvar(FlowPane pane, MOTOR_KEYS key) {
		// Siglas are collected in checkbox order; with none ticked, join yields an empty string,
		// which then reads back as no state selected.
		ArrayList<Node> checkboxes = new ArrayList<Node>(pane.getChildren());
		List<String> ufsSelecionadas = new ArrayList<>(); 
		for (Node node : checkboxes) {
			CheckBox checkbox = (CheckBox) node;
			if (checkbox.isSelected()) {
				ufsSelecionadas.add(checkbox.getText());
			}
		}
		config.setProperty(key, StringUtils.join(ufsSelecionadas, CONFIG_SEPARATOR));
	}
	
	@Override
	public boolean validar() {
		// No rule restricts the selection, so any combination, including none, is accepted.
		return true;
	}

	@Override
	public MODELO_ME[] getModelosDisponiveis() {
		return new MODELO_ME[] {MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.CTE, MODELO_ME.MDFE};
	}

}
