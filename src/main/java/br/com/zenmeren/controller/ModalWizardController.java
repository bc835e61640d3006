/*
 * Drives a four-step setup wizard whose tabs sit stacked in one StackPane, with the visible tab
 * brought to the front. Avançar hands the current tab's WizardTabController to a background Task,
 * and the Task's result says how many tabs to move ahead; Voltar asks the tab synchronously how
 * many tabs to move back. The nested TarefaAba and ServicoAba read this controller's
 * selectedTabIndex and call mostrarAba directly, and a wait pane covers the tabs while a step
 * runs. On the last tab the button reads Concluir, and clicking it makes every tab save into the
 * default MTPConfig and then closes the Stage, which setStage must have supplied.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.enums.RESPOSTA;
import br.com.zenmeren.exceptions.WizardException;
import br.com.zenmeren.exceptions.WizardMsgException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.Mensagem;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class ModalWizardController {

    //// CONSTANTES \\\\

    private static final Logger LOG = Logger.getLogger(ModalWizardController.class);
    private static final String LBL_CONCLUIR = "Concluir";
    private static final String LBL_AVANCAR = "Avançar";
    /**
     * Positions in the tabs and controllers arrays built by initialize; adjustTabProgress switches
     * on these values to choose the progress image.
     */
    private static final int INDICE_AUTENTICACAO = 0;
    private static final int INDICE_PROXY = 1;
    private static final int INDICE_TIPO_INSTALACAO = 2;
    private static final int INDICE_CONFIRMACAO = 3;
    private static final String PROGRESS_AUTENTICACAO = "/img/wizard/progress_autenticacao.png";
    private static final String PROGRESS_TIPO_INSTALACAO = "/img/wizard/progress_tipo_instalacao.png";
    private static final String PROGRESS_CONFIRMACAO = "/img/wizard/progress_confirmacao.png";

    public static enum TIPO_INSTALACAO {
        NOVA, IMPORTACAO, REINSTALACAO
    }

    //// ATRIBUTOS \\\\

    private MainContext mainContext;
    private Stage stage;

    @FXML
    private Button btnAvancar;
    @FXML
    private Button btnVoltar;
    @FXML
    private StackPane stackPane;
    @FXML
    private VBox tabIdentificacao;
    @FXML
    private VBox tabWait;
    @FXML
    private VBox tabProxy;
    @FXML
    private VBox tabTipoInstalacao;
    @FXML
    private VBox tabConfirmacao;
    @FXML
    private WizardTabController tabIdentificacaoController;
    @FXML
    private WizardTabController tabProxyController;
    @FXML
    private WizardTabController tabTipoInstalacaoController;
    @FXML
    private WizardTabController tabConfirmacaoController;
    @FXML
    private ImageView progressBar;

    /**
     * Index into both tabs and controllers. Only mostrarAba changes it, so the visible tab and the
     * controller at this index always match.
     */
    private int selectedTabIndex = 0;
    private VBox[] tabs;
    private WizardTabController[] controllers;
    /**
     * Wizard state exposed through the setters below; concluir writes usarProxy into the config
     * before any tab saves.
     */
    private boolean usarProxy;
    private TIPO_INSTALACAO tipoInstalacao;

    //// CONSTRUTOR \\\\

    public ModalWizardController(MainContext mainContext) {
        this.mainContext = mainContext;
    }

    @FXML
    public void initialize() {
        // Both arrays follow the order of the INDICE constants, so one index picks a tab and its
        // controller. tabWait is left out because it is only the cover shown during a step.
        tabs = new VBox[]{tabIdentificacao, tabProxy, tabTipoInstalacao, tabConfirmacao};
        controllers = new WizardTabController[]{
            tabIdentificacaoController, tabProxyController, tabTipoInstalacaoController, tabConfirmacaoController
        };
        // Shows the first tab; the button label and progress image are not touched until the first
        // call to mostrarAba.
        tabs[0].toFront();
    }

    //// MÉTODOS \\\\

    @FXML
    public void handleCancelar(ActionEvent event) {
        RESPOSTA response = Mensagem.confirmar("Deseja interromper a inicialização da aplicação e sair?");
        if (response == RESPOSTA.YES) {
            // Ends the whole JVM with status 0; any other answer leaves the wizard open on its
            // current tab.
            System.exit(0);
        }
        event.consume();
    }

    @FXML
    public void handleVoltar(ActionEvent event) {
        if (selectedTabIndex > 0) {
            WizardTabController controller = controllers[selectedTabIndex];
            // The returned step's ordinal is the number of tabs to go back, e.g. ordinal 2 from
            // tab 3 lands on tab 1.
            WizardTabController.STEP step = controller.voltar(this);
            mostrarAba(selectedTabIndex - step.ordinal());
        }
        event.consume();
    }

    @FXML
    public void handleAvancar(ActionEvent event) {
        // The label doubles as state: adjustTabProgress sets it to Concluir only on the last tab,
        // so a click there saves instead of stepping.
        if (!btnAvancar.getText().equals(LBL_CONCLUIR)) {
            if (selectedTabIndex + 1 < tabs.length) {
                WizardTabController currentController = controllers[selectedTabIndex];
                // The tab's avancar runs off the FX thread. TarefaAba applies the result in its
                // succeeded and failed callbacks. The button stays disabled until hideWait, so a
                // second click cannot start a second step.
                btnAvancar.setDisable(true);
                getService(currentController, this).start();
            }
        } else {
            concluir();
        }
        event.consume();
    }

    /**
     * Builds a new Service on every call, so each step and each retry starts from a fresh READY
     * instance.
     */
    private Service<Integer> getService(final WizardTabController tabController, final ModalWizardController modalController) {
        return new ServicoAba(modalController, tabController);
    }

    private Task<Integer> getTask(final WizardTabController tabController, final ModalWizardController modalController) {
        return new TarefaAba(modalController, tabController);
    }

    private void concluir() {
        try {
            LOG.debug("concluindo a configuracao inicial");
            MTPConfig config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
            config.setProperty(MTPConfig.MTP_KEYS.USAR_PROXY, String.valueOf(usarProxy));
            // Tabs save in a fixed order into the same config. If one throws WizardException, the
            // later tabs are skipped, the error is shown and the stage stays open.
            tabIdentificacaoController.salvar(config);
            tabProxyController.salvar(config);
            tabTipoInstalacaoController.salvar(config);
            tabConfirmacaoController.salvar(config);
            // fecha a janela
            stage.close();
        } catch (WizardException ex) {
            LOG.error("Erro na conclusão da configuração inicial.", ex);
            Mensagem.erro(ex.getMessage());
        }
    }

    private VBox mostrarAba(int selectedTabIndex) {
        // The parameter shadows the field, so the this qualifier is what moves the wizard. The
        // field must be set before adjustTabProgress, which reads it.
        this.selectedTabIndex = selectedTabIndex;
        tabs[selectedTabIndex].toFront();
        adjustTabProgress();
        // Voltar is enabled on every tab after the first.
        btnVoltar.setDisable(selectedTabIndex <= 0);
        return tabs[selectedTabIndex];
    }

    private void adjustTabProgress() {
        switch (selectedTabIndex) {
            case INDICE_AUTENTICACAO:
            case INDICE_PROXY:
                // The authentication and proxy tabs share one progress image, so the bar shows
                // three stages for four tabs.
                progressBar.setImage(new Image(PROGRESS_AUTENTICACAO));
                break;
            case INDICE_TIPO_INSTALACAO:
                progressBar.setImage(new Image(PROGRESS_TIPO_INSTALACAO));
                break;
            case INDICE_CONFIRMACAO:
                progressBar.setImage(new Image(PROGRESS_CONFIRMACAO));
                break;
        }
        // With four tabs, index 3 is the last, so the label becomes Concluir there and Avançar on
        // indexes 0 to 2.
        if ((selectedTabIndex + 1) == tabs.length) {
            btnAvancar.setText(LBL_CONCLUIR);
        } else {
            btnAvancar.setText(LBL_AVANCAR);
        }
    }

    //// CLASSES INTERNAS \\\\

    class ServicoAba extends Service<Integer> {

        private ModalWizardController modalController;
        private WizardTabController tabController;

        ServicoAba(ModalWizardController modalController, WizardTabController tabController) {
            this.modalController = modalController;
            this.tabController = tabController;
        }

        @Override
        protected Task<Integer> createTask() {
            // Service calls createTask on each start, so every run gets its own TarefaAba for the
            // same tab controller.
            return getTask(tabController, modalController);
        }
    }

    /**
     * Covers the current tab while a step runs in the background, with Avançar disabled. hideWait
     * sends the cover back so the tab shows again, and enables Avançar.
     */
    public void showWait() {
        tabWait.toFront();
        btnAvancar.setDisable(true);
    }

    public void hideWait() {
        tabWait.toBack();
        btnAvancar.setDisable(false);
    }

    //// CLASSES INTERNAS \\\\

    class TarefaAba extends Task<Integer> {

        private final WizardTabController tabController;
        private final ModalWizardController modalController;

        TarefaAba(ModalWizardController modalController, WizardTabController tabController) {
            this.modalController = modalController;
            this.tabController = tabController;
        }

        @Override
        protected Integer call() throws Exception {
            // Runs off the FX thread; the step's ordinal is the number of tabs that succeeded will
            // advance.
            return tabController.avancar(modalController).ordinal();
        }

        /**
         * running, succeeded, failed and cancelled run on the FX thread, so they may change the
         * controls directly.
         */
        @Override
        protected void running() {
            showWait();
        }

        @Override
        protected void failed() {
            hideWait();
            // Only a WizardMsgException message reaches the user; any other failure goes straight
            // to the tab's onFailed without a dialog.
            if (getException() instanceof WizardMsgException) {
                WizardMsgException ex = (WizardMsgException) getException();
                Mensagem.erro(ex.getMessage());
            }
            WizardTabController.STEP step = tabController.onFailed();
            // RETRY reruns the same tab's step through a new Service; any other step moves by its
            // ordinal from the current tab.
            if (step != WizardTabController.STEP.RETRY) {
                mostrarAba(selectedTabIndex + step.ordinal());
            } else {
                getService(tabController, modalController).start();
            }
        }

        @Override
        protected void succeeded() {
            hideWait();
            // getValue is the ordinal returned by call, e.g. 2 on tab 0 skips tab 1 and shows tab
            // 2.
            mostrarAba(selectedTabIndex + getValue());
        }

        @Override
        protected void cancelled() {
            hideWait();
        }
    }

    //// GETTERS e SETTERS \\\\

    public StackPane getStackPane() {
        return stackPane;
    }

    public boolean isUsarProxy() {
        return usarProxy;
    }

    public void setUsarProxy(boolean usarProxy) {
        this.usarProxy = usarProxy;
    }

    public TIPO_INSTALACAO getTipoInstalacao() {
        return tipoInstalacao;
    }

    public void setTipoInstalacao(TIPO_INSTALACAO tipoInstalacao) {
        this.tipoInstalacao = tipoInstalacao;
    }

    public Button getBtnAvancar() {
        return btnAvancar;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }
}
