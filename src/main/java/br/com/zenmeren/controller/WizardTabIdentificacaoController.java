/*
 * Runs the wizard step that collects the server address, user and password and checks that they
 * connect. initialize loads the server list into the choice box and passes the choice box, URL
 * field and SSL box to static AccordionRedeController helpers, seeded from the default
 * preferences. avancar builds the URL, gives it and the credentials to the shared Verificador, and
 * either moves on or throws. onFailed turns the reply of the proxy dialog into a step. salvar
 * writes the same fields into an MTPConfig.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.enums.RESPOSTA;
import br.com.zenmeren.enums.UrlServidor;
import br.com.zenmeren.exceptions.WizardException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Dialogo;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.Verificador;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

public class WizardTabIdentificacaoController implements WizardTabController {

   /**
    * The thrown exception in avancar and the dialog in onFailed both use this text, so the user
    * sees the same message in both places.
    */
   private static final String MENSAGEM_EXCEPTION = "Não foi possível conectar ao servidor. Verifique se não há nenhum problema com a sua conexão de internet ou se não há algum bloqueio na sua rede. Se houver proxy na sua rede, utilize a opção \"Configurar Proxy\".";

   @FXML
   private TextField txtUsuario;

   @FXML
   private TextField tfUrlServidor;

   @FXML
   private PasswordField txtSenha;

   @FXML
   protected ChoiceBox<UrlServidor> choiceBoxUrlServidor;

   @FXML
   protected CheckBox cbUsarSSL;

   private Verificador verificador;

   /**
    * Read once in the constructor; initialize uses it only for the starting URL and SSL flag.
    */
   private final MTPConfig configPadrao;

   /**
    * Built when the object is constructed, so it exists before the FXML fields are injected and
    * initialize uses it.
    */
   private ObservableList<UrlServidor> urlServidores = FXCollections.observableList(UrlServidor.getAll());

   public WizardTabIdentificacaoController(MainContext mainContext) {
      this.configPadrao = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
      this.verificador = mainContext.getVerificadorConexao();
   }

   @FXML
   public void initialize() {
      choiceBoxUrlServidor.setItems(urlServidores);
      // The fields start from the stored defaults for URL_FILA_CENTRAL and USAR_SSL.
      AccordionRedeController.preencherCamposRelacionadosUrlServidor(choiceBoxUrlServidor, tfUrlServidor, cbUsarSSL, configPadrao.getString(MTPConfig.MTP_KEYS.URL_FILA_CENTRAL), configPadrao.getBoolean(MTPConfig.MTP_KEYS.USAR_SSL));
      AccordionRedeController.configurarEventoChoiceBoxUrlServidores(choiceBoxUrlServidor, cbUsarSSL, tfUrlServidor);
      AccordionRedeController.configurarEventoCheckBoxUsarSSL(cbUsarSSL, choiceBoxUrlServidor, tfUrlServidor);
   }

   private TextField getTxtUsuario() {
      return txtUsuario;
   }

   private PasswordField getTxtSenha() {
      return txtSenha;
   }

   @FXML
   public void handleLimparUsuario(ActionEvent event) {
      txtUsuario.setText("");
      event.consume();
   }

   @FXML
   public void handleLimparSenha(ActionEvent event) {
      txtSenha.setText("");
      event.consume();
   }

   @Override
   public STEP avancar(ModalWizardController modalController) throws WizardException {
      String url = AccordionRedeController.getUrlServidor(tfUrlServidor, choiceBoxUrlServidor, cbUsarSSL);
      // A blank custom URL has had its message; the page stays as it is.
      if (url == null) {
         return STEP.ACTUAL;
      }
      // Queued with Platform.runLater, so the field change happens on the JavaFX application
      // thread; the check below does not wait for it.
      Platform.runLater(() -> tfUrlServidor.setText(url));
      verificador.setMainInfo(url, txtUsuario.getText(), txtSenha.getText());
      if (verificador.verificar(null)) {
         // Jumps two steps, past the step that a CONFIGURAR_PROXY reply in onFailed leads to.
         return STEP.SKIP_NEXT;
      }
      throw new WizardException(MENSAGEM_EXCEPTION);
   }

   @Override
   public STEP voltar(ModalWizardController modalController) {
      return STEP.NEXT;
   }

   @Override
   public void exibir(ModalWizardController modalController) {
   }

   @Override
   public STEP onFailed() {
      RESPOSTA response = Dialogo.mensagemProxy("Falha de Comunicação!", MENSAGEM_EXCEPTION, true);
      // CANCEL stays on this page and CONFIGURAR_PROXY goes one step on; any other reply, null
      // included, retries.
      if (response == RESPOSTA.CANCEL) {
         return STEP.ACTUAL;
      }
      else if (response == RESPOSTA.CONFIGURAR_PROXY) {
         return STEP.NEXT;
      }
      return STEP.RETRY;
   }

   @Override
   public void salvar(MTPConfig config) {
      // Precondition: a server is chosen, because a null value throws NullPointerException here.
      if (choiceBoxUrlServidor.getValue().isHomOuProd()) {
         config.setProperty(MTPConfig.MTP_KEYS.USAR_SSL, cbUsarSSL.isSelected());
      }
      else {
         // For other servers USAR_SSL is cleared to null, so the check box state is not kept.
         config.setProperty(MTPConfig.MTP_KEYS.USAR_SSL, null);
      }
      // The URL is resolved again with the same helper as avancar and written back, so the field
      // shows exactly what is stored.
      String urlServidor = AccordionRedeController.getUrlServidor(tfUrlServidor, choiceBoxUrlServidor, cbUsarSSL);
      tfUrlServidor.setText(urlServidor);
      config.setProperty(MTPConfig.MTP_KEYS.URL_FILA_CENTRAL, urlServidor);
      config.setProperty(MTPConfig.MTP_KEYS.HTTP_USUARIO, getTxtUsuario().getText());
      config.setProperty(MTPConfig.MTP_KEYS.HTTP_SENHA, getTxtSenha().getText());
   }
}
