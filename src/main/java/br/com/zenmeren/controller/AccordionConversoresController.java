/*
 * Builds a settings tab with one pane per document model (NFe, NFCe, NFSe, CTe, MDFe), and fills
 * each pane with a checkbox for every integration layout of that model. The constructor takes the
 * default preference config from the main context. The FXML loader then calls initialize, which
 * applies the context's emission flags to the panes, builds the checkboxes and registers
 * listeners. Each checkbox writes its state into the shared MTPConfig as soon as it changes, so
 * salvar has nothing to do. When an emission flag changes later, its pane goes through
 * FieldsUtil.adicionarOuRemoverPane again, and the panel is put back into the fixed model order.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.LAYOUT_INTEGRACAO;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.ModelosAtivos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

public class AccordionConversoresController implements TabConfig, ModelosAtivos{

	/**
	 * Matched as substrings of layout names. A layout whose name contains either text is always
	 * selected and cannot be unchecked.
	 */
	private static final String LAYOUT_XML_OOBJ = "XML Oobj";
	private static final String LAYOUT_TXT_NDD = "TXT NDD";

	/**
	 * Holds the config object that every checkbox listener writes to; the reference is taken once,
	 * in the constructor.
	 */
	private MTPConfig config;
	private MainContext mainContext;

	@FXML protected FlowPane flowPaneLayoutsIntegracao;
	@FXML protected VBox vBoxLayoutNFe;
	@FXML protected VBox vBoxLayoutNFCe;
	@FXML protected VBox vBoxLayoutCTe;
	@FXML protected VBox vBoxLayoutMDFe;
	@FXML protected VBox vBoxLayoutNFSe;

	@FXML protected VBox vBoxCheckBoxNFe;
	@FXML protected VBox vBoxCheckBoxNFCe;
	@FXML protected VBox vBoxCheckBoxCTe;
	@FXML protected VBox vBoxCheckBoxMDFe;
	@FXML protected VBox vBoxCheckBoxNFSe;

	public AccordionConversoresController(MainContext mainContext) {
		this.config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
		this.mainContext = mainContext;
	}

	@FXML
	public void initialize() {
		inicializarCampos();
	}

	/** Inicializar os campos da view */
	private void inicializarCampos() {
		// Panes are handled in the same NFe, NFCe, NFSe, CTe, MDFe order that garantirOrdemLayouts
		// enforces later.
		FieldsUtil.adicionarOuRemoverPane(flowPaneLayoutsIntegracao, vBoxLayoutNFe, this.mainContext.getEmissaoNFE().getValue());
		FieldsUtil.adicionarOuRemoverPane(flowPaneLayoutsIntegracao, vBoxLayoutNFCe, this.mainContext.getEmissaoNFCE().getValue());
		FieldsUtil.adicionarOuRemoverPane(flowPaneLayoutsIntegracao, vBoxLayoutNFSe, this.mainContext.getEmissaoNFSE().getValue());
		FieldsUtil.adicionarOuRemoverPane(flowPaneLayoutsIntegracao, vBoxLayoutCTe, this.mainContext.getEmissaoCTE().getValue());
		FieldsUtil.adicionarOuRemoverPane(flowPaneLayoutsIntegracao, vBoxLayoutMDFe, this.mainContext.getEmissaoMDFE().getValue());

		adicionaCheckBoxNFe();
		adicionaCheckBoxNFCe();
		adicionaCheckBoxNFSe();
		adicionaCheckBoxCTe();
		adicionaCheckBoxMDFe();

		// Registered only after the first pass, so the listeners react to later flag changes, not
		// to the current values.
		configurarEventos();

	}

	/**
	 * Garante a ordem fixa: NFe, NFCe, NFSe, CTe, MDFe
	 */
	private void garantirOrdemLayouts() {
		// The fixed order of the five panes. A pane missing from this list would be dropped from
		// the panel on every reorder.
		List<Node> orderedLayouts = Arrays.asList(
				vBoxLayoutNFe,
				vBoxLayoutNFCe,
				vBoxLayoutNFSe,
				vBoxLayoutCTe,
				vBoxLayoutMDFe
		);

		// Guarda os layouts atualmente presentes antes de limpar o painel
		List<Node> layoutsAtivos = new ArrayList<>(flowPaneLayoutsIntegracao.getChildren());
		// Clearing removes every child, and only nodes in orderedLayouts are put back, so anything
		// else placed in this FlowPane is lost. For example, children [NFSe, NFe] come back as
		// [NFe, NFSe].
		flowPaneLayoutsIntegracao.getChildren().clear();

		// Adiciona na ordem correta apenas os que estão atualmente presentes
		for (Node layout : orderedLayouts) {
			if (layoutsAtivos.contains(layout)) {
				flowPaneLayoutsIntegracao.getChildren().add(layout);
			}
		}
	}

	private void configurarEventos() {
		// Each listener applies the new flag and then reorders, so a pane shown again takes its
		// model position rather than wherever it was inserted.
		this.mainContext.getEmissaoNFE().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(flowPaneLayoutsIntegracao, vBoxLayoutNFe, this.mainContext.getEmissaoNFE().getValue());
			garantirOrdemLayouts();
		});

		this.mainContext.getEmissaoNFCE().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(flowPaneLayoutsIntegracao, vBoxLayoutNFCe, this.mainContext.getEmissaoNFCE().getValue());
			garantirOrdemLayouts();
		});

		this.mainContext.getEmissaoCTE().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(flowPaneLayoutsIntegracao, vBoxLayoutCTe, this.mainContext.getEmissaoCTE().getValue());
			garantirOrdemLayouts();
		});

		this.mainContext.getEmissaoMDFE().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(flowPaneLayoutsIntegracao, vBoxLayoutMDFe, this.mainContext.getEmissaoMDFE().getValue());
			garantirOrdemLayouts();
		});

		this.mainContext.getEmissaoNFSE().addListener((observable, oldValue, newValue) -> {
			FieldsUtil.adicionarOuRemoverPane(flowPaneLayoutsIntegracao, vBoxLayoutNFSe, this.mainContext.getEmissaoNFSE().getValue());
			garantirOrdemLayouts();
		});
	}

	/** Adiciona checkbox dos layouts de integração disponíveis para NFe */
	private void adicionaCheckBoxNFe() {
		// getLayoutsPorModelo decides which layouts appear and in what order. An empty result
		// leaves this VBox with no checkboxes.
		for (LAYOUT_INTEGRACAO layout : LAYOUT_INTEGRACAO.getLayoutsPorModelo(MODELO_ME.NFE)) {
			CheckBox checkbox = configuraCheckBox(layout);
			vBoxCheckBoxNFe.getChildren().add(checkbox);
		}
	}

	/** Adiciona checkbox dos layouts de integração disponíveis para NFCe */
	private void adicionaCheckBoxNFCe() {
		for (LAYOUT_INTEGRACAO layout : LAYOUT_INTEGRACAO.getLayoutsPorModelo(MODELO_ME.NFCE)) {
			CheckBox checkbox = configuraCheckBox(layout);
			vBoxCheckBoxNFCe.getChildren().add(checkbox);
		}
	}

	/** Adiciona checkbox dos layouts de integração disponíveis para CTe */
	private void adicionaCheckBoxCTe() {
		for (LAYOUT_INTEGRACAO layout : LAYOUT_INTEGRACAO.getLayoutsPorModelo(MODELO_ME.CTE)) {
			CheckBox checkbox = configuraCheckBox(layout);
			vBoxCheckBoxCTe.getChildren().add(checkbox);
		}
	}

	/** Adiciona checkbox dos layouts de integração disponíveis para MDFe */
	private void adicionaCheckBoxMDFe() {
		for (LAYOUT_INTEGRACAO layout : LAYOUT_INTEGRACAO.getLayoutsPorModelo(MODELO_ME.MDFE)) {
			CheckBox checkbox = configuraCheckBox(layout);
			vBoxCheckBoxMDFe.getChildren().add(checkbox);
		}
	}

	/** Adiciona checkbox dos layouts de integração disponíveis para NFSe */
	private void adicionaCheckBoxNFSe() {
		for (LAYOUT_INTEGRACAO layout : LAYOUT_INTEGRACAO.getLayoutsPorModelo(MODELO_ME.NFSE)) {
			CheckBox checkbox = configuraCheckBox(layout);
			vBoxCheckBoxNFSe.getChildren().add(checkbox);
		}
	}

	/** Verifica se o nome corresponde ao layout XML Oobj ou TXT NDD. */
	private boolean isConversorXmlOuTxtNdd(String nomeConversor) {
		// Case-sensitive substring test, so any name containing either text qualifies. A null name
		// throws NullPointerException.
		return nomeConversor.contains(LAYOUT_XML_OOBJ) || nomeConversor.contains(LAYOUT_TXT_NDD);
	}

	private CheckBox configuraCheckBox(LAYOUT_INTEGRACAO layout) {
		CheckBox checkbox = new CheckBox(layout.getNome());
		if(isConversorXmlOuTxtNdd(layout.getNome())) {
			checkbox.setSelected(true);
			checkbox.setDisable(true);
			// Writes true into config when the checkbox is built, so these layouts end up enabled
			// even if the stored value was false.
			config.setProperty(layout, true);
		} else {
			// Other layouts start from the stored boolean. The listener is added only afterwards,
			// so this initial setSelected does not write back to config.
			if(config.getBoolean(layout))
				checkbox.setSelected(true);
		}
		// Every toggle is written to config immediately rather than waiting for salvar.
		checkbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			config.setProperty(layout, checkbox.isSelected());
		});

		return checkbox;
	}

	/**
	 * Empty because changes already reach config through the checkbox listeners.
	 */
	@Override
	public void salvar() {
	}

	@Override
	public boolean validar() {
		// Every combination of selected layouts is accepted, so this tab never blocks saving.
		return true;
	}

	@Override
	public MODELO_ME[] getModelosDisponiveis() {
		return new MODELO_ME[] {MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.NFSE, MODELO_ME.CTE, MODELO_ME.MDFE};
	}

}
