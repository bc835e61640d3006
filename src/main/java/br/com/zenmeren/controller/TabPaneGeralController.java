/*
 * Controls the general settings tab pane and passes salvar and validar on to its child tab
 * controllers. initialize styles the pane and shows the integration and printing tabs when
 * anyModeloMatch reports an active model. It shows the SAT tab when SAT emission is on and the
 * contingency tab when NFe, NFCe, CTe or MDFe is on, and it sets that tab's icon from the
 * contingency flag. Listeners on the emission flags and on the contingency flag repeat these
 * checks whenever a flag changes.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.ModelosAtivos;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class TabPaneGeralController implements TabConfig, ModelosAtivos {

    @FXML
    protected TabPane tabPaneGeral;

    @FXML
    protected Tab abaSAT;

    @FXML
    protected Tab abaContingencia;

    @FXML
    protected Tab abaIntegracao;

    @FXML
    protected Tab abaImpressao;

    /**
     * The child controllers are typed only as TabConfig, since this class calls nothing but salvar
     * and validar on them.
     */
    @FXML
    private TabConfig tabGeralController;

    @FXML
    private TabConfig tabConfiguracoesController;

    @FXML
    private TabConfig tabIntegracaoController;

    @FXML
    private TabConfig tabImpressaoController;

    @FXML
    private TabConfig tabSATController;

    @FXML
    private TabConfig tabContingenciaController;

    @FXML
    protected FontAwesomeIconView iconContingencia;

    private MainContext mainContext;

    public TabPaneGeralController(MainContext mainContext) {
        this.mainContext = mainContext;
    }

    @FXML
    public void initialize() {
        inicializaStyleTabPane();

        adicionarAbaSeEmissaoAtiva(tabPaneGeral, abaIntegracao);
        adicionarAbaSeEmissaoAtiva(tabPaneGeral, abaImpressao);
        adicionarOuRemoverAbaSat();
        adicionarOuRemoverAbaContingencia();
        setVisibilidadeIconeContingenciaAtivada();
        configurarEventosContingencia();
        // Registered after the first pass, so the tabs already match the current flags before any
        // change arrives.
        configurarEventos();
    }

    private void configurarEventos() {
        Arrays.stream(getModelosDisponiveis())
                .forEach(modelo -> mainContext.getEmissaoFromModelo(modelo)
                        .addListener((observable, oldValue, newValue) -> {
                            adicionarAbaSeEmissaoAtiva(tabPaneGeral, abaIntegracao);
                            adicionarAbaSeEmissaoAtiva(tabPaneGeral, abaImpressao);
                            adicionarOuRemoverAbaContingencia();
                            adicionarOuRemoverAbaSat();
                        }));
    }

    private void inicializaStyleTabPane() {
        tabPaneGeral.getStyleClass().add("floating");
    }

    private void adicionarOuRemoverAbaSat() {
        // Removing a tab that is absent changes nothing. The contains check keeps SAT from being
        // added twice, and a tab that is added back goes to the end of the pane.
        if (!mainContext.getEmissaoSAT().getValue()) {
            tabPaneGeral.getTabs().remove(abaSAT);
        } else if (mainContext.getEmissaoSAT().getValue() && !tabPaneGeral.getTabs().contains(abaSAT)) {
            tabPaneGeral.getTabs().add(abaSAT);
        }
    }

    private void adicionarOuRemoverAbaContingencia() {
        boolean isAtivo = FieldsUtil.isModeloAtivo(mainContext, MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.CTE, MODELO_ME.MDFE);

        FieldsUtil.adicionarOuRemoverTab(tabPaneGeral, abaContingencia, isAtivo);
    }

    private void adicionarAbaSeEmissaoAtiva(TabPane tabPai, Tab tabFilho) {
        if (!anyModeloMatch(mainContext)) {
            tabPai.getTabs().remove(tabFilho);
        } else if (!tabPai.getTabs().contains(tabFilho)) {
            tabPai.getTabs().add(tabFilho);
        }
    }

    private void setVisibilidadeIconeContingenciaAtivada() {
        if (mainContext.isContingenciaAtivada().get()) {
            // The same icon view from FXML is reused each time the flag turns on; null removes it
            // from the tab.
            abaContingencia.setGraphic(iconContingencia);
        } else {
            abaContingencia.setGraphic(null);
        }
    }

    private void configurarEventosContingencia() {
        // Keeps the icon in step with the contingency flag after initialize has set it once.
        mainContext.isContingenciaAtivada().addListener((observable, oldValue, newValue) -> {
            setVisibilidadeIconeContingenciaAtivada();
        });
    }

    @Override
    public void salvar() {
        // Every child except SAT saves even when its tab is hidden; SAT saves only while SAT
        // emission is on.
        tabGeralController.salvar();
        tabConfiguracoesController.salvar();
        tabIntegracaoController.salvar();
        tabImpressaoController.salvar();
        if (mainContext.getEmissaoSAT().getValue()) {
            tabSATController.salvar();
        }
        tabContingenciaController.salvar();
    }

    @Override
    public boolean validar() {
        // Short-circuits at the first child that fails, and the SAT tab is checked only while SAT
        // emission is on.
        return tabGeralController.validar()
                && tabConfiguracoesController.validar()
                && tabIntegracaoController.validar()
                && tabImpressaoController.validar()
                && (!mainContext.getEmissaoSAT().getValue() || tabSATController.validar())
                && tabContingenciaController.validar();

    }

    @Override
    public MODELO_ME[] getModelosDisponiveis() {
        // The six models whose emission flags configurarEventos watches.
        return new MODELO_ME[] {MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.NFSE, MODELO_ME.CTE, MODELO_ME.MDFE,
                MODELO_ME.SAT_CFE};
    }
}
