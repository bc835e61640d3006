/*
 * Controls the company settings tab pane and shows only the tabs that fit the emission modules
 * switched on in MainContext. initialize applies the floating style and adds or removes the
 * certificate, auxiliary document, CSC token, fixed data and SAT tabs. It then registers a
 * listener on each model's emission flag that repeats those checks, plus a tab selection listener
 * that shows the SAT key lookup button only in production. validar chains the child tab
 * controllers, and getters hand those controllers to the code that hosts this pane.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.ModelosAtivos;

import java.util.Arrays;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class TabPaneEmpresaController implements ModelosAtivos {

    @FXML
    private TabPane tabPaneEmpresa;

    @FXML
    private Tab tabTipoAmbiente;
    @FXML
    private Tab tabCertificado;
    @FXML
    private Tab tabDocumentoAuxiliar;
    @FXML
    private Tab tabTokenCSC;
    @FXML
    private Tab tabDadosFixos;
    @FXML
    private Tab tabSAT;

    @FXML
    protected TabEmpresaAmbienteController tabEmpresaAmbienteController;
    @FXML
    protected TabEmpresaDocumentoAuxiliarController tabEmpresaDocumentoAuxiliarController;
    @FXML
    protected TabEmpresaCertificadoController tabEmpresaCertificadoController;
    @FXML
    protected PanelTokenCSCController panelTokenCSCController;
    @FXML
    protected TabEmpresaDadosFixosController tabEmpresaDadosFixosController;
    @FXML
    protected TabEmpresaSATController tabEmpresaSATController;

    @FXML
    private AccordionProcessamentoController accordionProcessamentoController;

    private MainContext mainContext;
    /**
     * Default preferences; read only by validar for the saved SAT integration flag.
     */
    private MTPConfig config;

    public TabPaneEmpresaController(MainContext mainContext) {
        this.mainContext = mainContext;
        this.config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
    }

    @FXML
    public void initialize() {
        inicializaStyleTabPane();
        adicionarOuRemoverAbasCertificadoAndDadfe();
        adicionarOuRemoverAbaToken();
        adicionarOuRemoverAbaDadosFixos();
        adicionarOuRemoverAbaSat();

        // Listeners are registered after the first pass, so the tabs already match the current
        // flags before any change arrives.
        configurarEventos();
    }

    private void inicializaStyleTabPane(){
        tabPaneEmpresa.getStyleClass().add("floating");
    }

    private void configurarEventos() {
        // One listener per model in getModelosDisponiveis; any change reruns all four checks,
        // which read the current flags and ignore the new value.
        Arrays.stream(getModelosDisponiveis())
                .forEach(modelo -> mainContext.getEmissaoFromModelo(modelo)
                        .addListener((observable, oldValue, newValue) -> {
                            adicionarOuRemoverAbasCertificadoAndDadfe();
                            adicionarOuRemoverAbaToken();
                            adicionarOuRemoverAbaDadosFixos();
                            adicionarOuRemoverAbaSat();
                        }));
        iniciarListenerTabpane();
    }

    private void adicionarOuRemoverAbaToken(){
        FieldsUtil.adicionarOuRemoverTab(tabPaneEmpresa, tabTokenCSC, isEmissaoNFCe());
    }

    private void adicionarOuRemoverAbaDadosFixos(){
        // The fixed data tab is needed by either NFCe or SAT, so it stays while at least one of
        // them is on.
        FieldsUtil.adicionarOuRemoverTab(tabPaneEmpresa, tabDadosFixos, isEmissaoNFCe() || isEmissaoSAT());
    }

    private void adicionarOuRemoverAbasCertificadoAndDadfe(){
        // Certificate and auxiliary document tabs stay while any of NFe, NFCe, CTe, MDFe or NFSe
        // is on; SAT alone does not keep them.
        FieldsUtil.adicionarOuRemoverTab(tabPaneEmpresa, tabCertificado, isPeloMenosUmModuloDfeAtivo());
        FieldsUtil.adicionarOuRemoverTab(tabPaneEmpresa, tabDocumentoAuxiliar, isPeloMenosUmModuloDfeAtivo());
    }

    private void adicionarOuRemoverAbaSat(){
        FieldsUtil.adicionarOuRemoverTab(tabPaneEmpresa, tabSAT, isEmissaoSAT());
    }

    public boolean validar(){
        // Uses the saved SAT integration flag, not the live SAT check box, so a SAT change that
        // has not been saved yet does not decide this.
        boolean integracaoSAT = config.getBoolean(MEConfig.ME_KEYS.HABILITAR_INTEGRACAO_SAT);

        // Stops at the first failing child; the certificate, auxiliary document and fixed data
        // controllers are validated even when their tabs are hidden.
        return tabEmpresaCertificadoController.validar()
            && tabEmpresaDocumentoAuxiliarController.validar()
            && (!integracaoSAT || tabEmpresaSATController.validar())
            && tabEmpresaDadosFixosController.validar();
    }

    public TabEmpresaAmbienteController getTabEmpresaAmbienteController() {
        return tabEmpresaAmbienteController;
    }

    public TabEmpresaDocumentoAuxiliarController getTabEmpresaDocumentoAuxiliarController() {
        return tabEmpresaDocumentoAuxiliarController;
    }

    public TabEmpresaCertificadoController getTabEmpresaCertificadoController() {
        return tabEmpresaCertificadoController;
    }

    public PanelTokenCSCController getPanelTokenCSCController() {
        return panelTokenCSCController;
    }

    public TabEmpresaDadosFixosController getTabEmpresaDadosFixosController() {
        return tabEmpresaDadosFixosController;
    }

    public TabEmpresaSATController getTabEmpresaSATController() {
        return tabEmpresaSATController;
    }

    private boolean isEmissaoSAT(){
        return mainContext.getEmissaoSAT().getValue();
    }

    private boolean isEmissaoNFCe(){
        return mainContext.getEmissaoNFCE().getValue();
    }

    private boolean isPeloMenosUmModuloDfeAtivo(){
        return mainContext.getEmissaoNFE().getValue()
                || isEmissaoNFCe()
                || mainContext.getEmissaoCTE().getValue()
                || mainContext.getEmissaoMDFE().getValue()
                || mainContext.getEmissaoNFSE().getValue();
    }

    @Override
    public MODELO_ME[] getModelosDisponiveis() {
        // The six models whose emission flags configurarEventos watches.
        return new MODELO_ME[] {MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.NFSE, MODELO_ME.CTE, MODELO_ME.MDFE,
                MODELO_ME.SAT_CFE};
    }

    public void iniciarListenerTabpane() {
        tabPaneEmpresa.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) -> {
                    // Runs on every tab change and shows the SAT key lookup button only when
                    // getAmbiente gives production.
                    tabEmpresaSATController.showBtnBuscaChaveSat(getAmbiente().isProducao());
        });
    }

    /**
     * Does what the tab listener above does, which does not fire when the tab is already selected.
     */
    public void resetarSelecaoTab() {
        tabPaneEmpresa.getSelectionModel().select(tabTipoAmbiente);
        tabEmpresaSATController.showBtnBuscaChaveSat(getAmbiente().isProducao());
    }

    private TIPO_AMBIENTE getAmbiente() {
        // Production wins if either source says so: with homologação chosen in the ambiente tab
        // but the global production flag set, the result is PRODUCAO.
        if (getTabEmpresaAmbienteController().tipoAmbienteSelecionado() == TIPO_AMBIENTE.PRODUCAO.getValue()
                   || mainContext.getIsAmbienteProducao().get()) {
            return TIPO_AMBIENTE.PRODUCAO;
        } else {
            return TIPO_AMBIENTE.HOMOLOGACAO;
        }
    }


}
