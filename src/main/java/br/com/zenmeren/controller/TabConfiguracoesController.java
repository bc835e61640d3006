/*
 * Holds the eight section controllers and their TitledPanes inside one Accordion and keeps the
 * visible sections in step with mainContext. At initialize it attaches the expand/collapse icons,
 * applies the current visibility, and then registers listeners. Recebimento and Armazenamento
 * follow their own flags. Conversores, Arquivamento, DF-e Sequence and Responsável Técnico depend
 * on the section controller's anyModeloMatch and are re-evaluated on any change to the emission
 * property of the six models. salvar delegates to every section, while validar stops at the first
 * failing one.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.ModelosAtivos;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.scene.control.Accordion;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Paint;

/**
 * Controlador da aba de Configurações Gerais. Agrupa as configurações gerais em
 * 8 seções (TitledPane): Rede, Recebimento, Processamento, Conversores,
 * Armazenamento, Responsável Técnico, Arquivamento e DF-e Sequence. Mostra ou
 * suprime seções de configuração conforme os modelos de emissão ativos.
 */
public class TabConfiguracoesController implements TabConfig, ModelosAtivos {
    /**
     * Controllers of the included section views, injected by FXMLLoader from each include's fx:id
     * plus the Controller suffix.
     */
    @FXML
    private AccordionRedeController accordionRedeController;
    @FXML
    private AccordionProcessamentoController accordionProcessamentoController;
    @FXML
    private AccordionConversoresController accordionConversoresController;
    @FXML
    private AccordionResponsavelTecnicoController accordionResponsavelTecnicoController;
    @FXML
    private AccordionRecebimentoController accordionRecebimentoController;
    @FXML
    private AccordionArmazenamentoController accordionArmazenamentoController;
    @FXML
    private AccordionArquivamentoController accordionArquivamentoController;
    @FXML
    private AccordionDFeSequenceController accordionDFeSequenceController;

    /* Contêiner principal que agrupa as configurações. */
    @FXML
    protected Accordion tabConfiguracoes;

    /* Painéis Titulados (Seção (TitledPane) de configurações) */
    @FXML
    protected TitledPane tpRede;
    @FXML
    protected TitledPane tpProcessamento;
    @FXML
    protected TitledPane tpConversores;
    @FXML
    protected TitledPane tpResponsavelTecnico;
    @FXML
    protected TitledPane tpRecebimento;
    @FXML
    protected TitledPane tpArmazenamento;
    @FXML
    protected TitledPane tpArquivamento;
    @FXML
    protected TitledPane tpDFeSequence;

    @FXML
    protected ImageView iconRede;
    @FXML
    protected ImageView iconProcessamento;
    @FXML
    protected ImageView iconConversores;
    @FXML
    protected ImageView iconResponsavelTecnico;
    @FXML
    protected ImageView iconRecebimento;
    @FXML
    protected ImageView iconArmazenamento;
    @FXML
    protected ImageView iconArquivamento;
    @FXML
    protected ImageView iconDFeSequence;

    /**
     * Source of the enabled flags and the per-model emission properties that drive section
     * visibility.
     */
    private MainContext mainContext;

    public TabConfiguracoesController(MainContext mainContext) {
        this.mainContext = mainContext;
    }

    @FXML
    public void initialize() {
        // The current state is applied before the listeners are added, so the screen is right even
        // if no property ever changes.
        inicializarTela();
        configurarEventos();
    }

    private void inicializarTela() {
        changedIconTitledPane(tpRede, tpProcessamento, tpConversores, tpResponsavelTecnico, tpRecebimento,
                tpArmazenamento, tpArquivamento, tpDFeSequence);
        adicionarOuRemoverAccordionArmazenamento();
        adicionarOuRemoverAccordionRecebimento();
        adicionarOuRemoverAccordionConversores();
        adicionarOuRemoverAccordionArquivamento();
        adicionarOuRemoverAccordionDFeSequence();
        adicionarOuRemoverAccordionResponsavelTecnico();
    }

    private void adicionarOuRemoverAccordionRecebimento() {
        // getValue is unboxed here, so the recebimento flag is expected to be non-null.
        FieldsUtil.adicionarOuRemoverTitledPaneOrdered(tabConfiguracoes, tpRecebimento,
                mainContext.getRecebimentoAtivo().getValue());
    }

    private void adicionarOuRemoverAccordionArmazenamento() {
        FieldsUtil.adicionarOuRemoverTitledPaneOrdered(tabConfiguracoes, tpArmazenamento,
                mainContext.getArmazenamentoAtivo().getValue());
    }

    private void configurarEventos() {
        /*
         * Armazenamento e Recebimento não dependem dos modelos de emissão.
         * Se estiverem habilitados, estarão habilitados para todos os modelos.
         */
        mainContext.getArmazenamentoAtivo()
                .addListener((observable, oldValue, newValue) -> adicionarOuRemoverAccordionArmazenamento());
        mainContext.getRecebimentoAtivo()
                .addListener((observable, oldValue, newValue) -> adicionarOuRemoverAccordionRecebimento());
        // One listener is registered per available model, and any one of them firing re-evaluates
        // all four model-dependent sections.
        Arrays.stream(getModelosDisponiveis()).forEach(modelo -> mainContext.getEmissaoFromModelo(modelo)
                .addListener((observable, oldValue, newValue) -> {
                    adicionarOuRemoverAccordionConversores();
                    adicionarOuRemoverAccordionArquivamento();
                    adicionarOuRemoverAccordionDFeSequence();
                    adicionarOuRemoverAccordionResponsavelTecnico();
                }));
    }

    private void adicionarOuRemoverAccordionConversores() {
        // The section controller decides whether any active model uses its settings; the pane is
        // then added or removed accordingly.
        boolean isAtivo = accordionConversoresController.anyModeloMatch(mainContext);
        FieldsUtil.adicionarOuRemoverTitledPaneOrdered(tabConfiguracoes, tpConversores, isAtivo);
    }

    private void adicionarOuRemoverAccordionArquivamento() {
        boolean isAtivo = accordionArquivamentoController.anyModeloMatch(mainContext);
        FieldsUtil.adicionarOuRemoverTitledPaneOrdered(tabConfiguracoes, tpArquivamento, isAtivo);
    }

    private void adicionarOuRemoverAccordionResponsavelTecnico() {
        boolean isAtivo = accordionResponsavelTecnicoController.anyModeloMatch(mainContext);
        FieldsUtil.adicionarOuRemoverTitledPaneOrdered(tabConfiguracoes, tpResponsavelTecnico, isAtivo);
    }

    private void adicionarOuRemoverAccordionDFeSequence() {
        boolean isAtivo = accordionDFeSequenceController.anyModeloMatch(mainContext);
        FieldsUtil.adicionarOuRemoverTitledPaneOrdered(tabConfiguracoes, tpDFeSequence, isAtivo);
    }

    /**
     * Altera o ícone do painel expandido para baixo e altera o ícone do painel
     * recolhido para cima
     */
    private void changedIconTitledPane(TitledPane... panes) {
        // Each pane gets its own listener. The graphic changes only when the expanded state
        // changes, so a pane keeps its initial graphic until first toggled.
        for (TitledPane pane : panes) {
            pane.expandedProperty().addListener((observable, oldValue, newValue) -> {
                if (pane.isExpanded()) {
                    // ícone para baixo (expandido)
                    FontAwesomeIconView iconDown = new FontAwesomeIconView();
                    iconDown.setIcon(FontAwesomeIcon.CHEVRON_DOWN);
                    // The chevron uses the same colour in both states; only its direction changes.
                    iconDown.setFill(Paint.valueOf("#3498DB"));
                    pane.setGraphic(iconDown);
                } else {
                    // ícone para cima (recolhido)
                    FontAwesomeIconView iconUp = new FontAwesomeIconView();
                    iconUp.setIcon(FontAwesomeIcon.CHEVRON_UP);
                    iconUp.setFill(Paint.valueOf("#3498DB"));
                    pane.setGraphic(iconUp);
                }
            });
        }
    }

    @Override
    public void salvar() {
        // Every section is saved, including those currently hidden.
        accordionRedeController.salvar();
        accordionProcessamentoController.salvar();
        accordionConversoresController.salvar();
        accordionResponsavelTecnicoController.salvar();
        accordionRecebimentoController.salvar();
        accordionArmazenamentoController.salvar();
        accordionArquivamentoController.salvar();
        accordionDFeSequenceController.salvar();
    }

    @Override
    public boolean validar() {
        // Sections are validated in a fixed order, and the first failure stops the rest.
        if (!accordionRedeController.validar()) {
            return false;
        }
        if (!accordionProcessamentoController.validar()) {
            return false;
        }
        if (!accordionConversoresController.validar()) {
            return false;
        }
        if (!accordionResponsavelTecnicoController.validar()) {
            return false;
        }
        // Recebimento is validated only while it is enabled, matching the visibility of its pane.
        if (mainContext.getRecebimentoAtivo().getValue() && !accordionRecebimentoController.validar()) {
            return false;
        }
        // Armazenamento is validated only while it is enabled.
        if (mainContext.getArmazenamentoAtivo().getValue() && !accordionArmazenamentoController.validar()) {
            return false;
        }
        if (!accordionArquivamentoController.validar()) {
            return false;
        }
        return accordionDFeSequenceController.validar();
    }

    @Override
    public MODELO_ME[] getModelosDisponiveis() {
        // These six models decide which emission properties configurarEventos listens to.
        return new MODELO_ME[] { MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.NFSE, MODELO_ME.CTE, MODELO_ME.MDFE,
                MODELO_ME.SAT_CFE };
    }
}
