/*
 * Runs the wizard step for an optional HTTP proxy and optional proxy login. initialize ties each
 * check box to the visibility of its panel, and unticking the proxy also unticks and hides
 * authentication. avancar gives the host, port and credentials to the Verificador and records in
 * ModalWizardController whether a proxy is used. The install-type step's voltar reads that flag to
 * decide how far back to go. salvar copies the fields into an MTPConfig.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.enums.RESPOSTA;
import br.com.zenmeren.exceptions.WizardException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Dialogo;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.Verificador;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.math.NumberUtils;

public class WizardTabProxyController implements WizardTabController {

   private static final String MENSAGEM_EXCEPTION = "Não foi possível conectar ao servidor. Verifique se não há nenhum problema com a sua conexão de internet ou se não há algum bloqueio na sua rede.";

   @FXML
   private CheckBox chkUsarProxy;

   @FXML
   private CheckBox chkUsarAutenticacao;

   @FXML
   private TextField txtProxy;

   @FXML
   private TextField txtPort;

   @FXML
   private PasswordField txtPasswordProxy;

   @FXML
   private TextField txtUsuarioProxy;

   @FXML
   private HBox hBoxProxy;

   @FXML
   private HBox hBoxProxyAutenticacao;

   /**
    * Kept so that each avancar fetches the Verificador when it runs, not once in the constructor.
    */
   private MainContext mainContext;

   public WizardTabProxyController(MainContext mainContext) {
      this.mainContext = mainContext;
   }

   @FXML
   public void initialize() {
      // The proxy box is handled first, so a start with it unticked also unticks authentication
      // before that box gets its listener.
      checkBoxUtilizarProxy();
      checkBoxAutenticacaoProxy();
   }

   private void checkBoxUtilizarProxy() {
      // Applies the starting state once, so the panels match the box before any change.
      exibirConfiguracaoProxy(chkUsarProxy.isSelected());
      // The panels follow the box state, whether it changes by mouse or keyboard.
      chkUsarProxy.selectedProperty().addListener((observable, oldValue, newValue) -> exibirConfiguracaoProxy(chkUsarProxy.isSelected()));
   }

   private void checkBoxAutenticacaoProxy() {
      exibirConfiguracaoProxyAutenticacao(chkUsarAutenticacao.isSelected());
      chkUsarAutenticacao.selectedProperty().addListener((observable, oldValue, newValue) -> exibirConfiguracaoProxyAutenticacao(chkUsarAutenticacao.isSelected()));
   }

   private void exibirConfiguracaoProxy(Boolean exibir) {
      // Unticking the proxy also unticks authentication. Example: both boxes ticked, then the
      // proxy is unticked; authentication becomes false, the login panel is hidden, and then the
      // host panel and the authentication box are hidden too.
      if (!exibir) {
         chkUsarAutenticacao.setSelected(exibir);
         exibirConfiguracaoProxyAutenticacao(exibir);
      }
      hBoxProxy.setVisible(exibir);
      // The authentication box is only visible while the proxy is ticked, and ticking the proxy
      // again shows it unticked.
      chkUsarAutenticacao.setVisible(exibir);
   }

   private void exibirConfiguracaoProxyAutenticacao(Boolean exibir) {
      hBoxProxyAutenticacao.setVisible(exibir);
   }

   @FXML
   public void handleLimparServidorProxy(ActionEvent event) {
      txtProxy.setText("");
      event.consume();
   }

   @FXML
   public void handleLimparPortaProxy(ActionEvent event) {
      txtPort.setText("");
      event.consume();
   }

   @FXML
   public void handleLimparUsuarioProxy(ActionEvent event) {
      txtUsuarioProxy.setText("");
      event.consume();
   }

   @FXML
   public void handleLimparSenhaProxy(ActionEvent event) {
      txtPasswordProxy.setText("");
      event.consume();
   }

   @Override
   public STEP avancar(ModalWizardController modalController) throws WizardException {
      // Unticked boxes leave their hidden fields out: no proxy host, or no proxy credentials.
      String proxy = chkUsarProxy.isSelected() ? txtProxy.getText() : "";
      String user = chkUsarAutenticacao.isSelected() ? txtUsuarioProxy.getText() : "";
      String pwd = chkUsarAutenticacao.isSelected() ? txtPasswordProxy.getText() : "";
      int port = 0;
      // A blank or non-numeric port leaves port at 0, and so does a digit string beyond int range.
      if (NumberUtils.isDigits(txtPort.getText().trim())) {
         port = NumberUtils.toInt(txtPort.getText().trim());
      }
      Verificador verificador = mainContext.getVerificadorConexao();
      verificador.setProxyInfo(proxy, port, user, pwd);
      if (verificador.verificar(null)) {
         // The flag is set only when the check succeeds, so a failed check leaves the earlier
         // value.
         modalController.setUsarProxy(chkUsarProxy.isSelected());
         return STEP.NEXT;
      }
      throw new WizardException(MENSAGEM_EXCEPTION);
   }

   @Override
   public STEP voltar(ModalWizardController modalController) {
      // Going back clears the flag, so the install-type step skips this page on its way back
      // unless a later avancar here succeeds with the proxy ticked.
      modalController.setUsarProxy(false);
      return STEP.NEXT;
   }

   @Override
   public void exibir(ModalWizardController modalController) {
   }

   @Override
   public STEP onFailed() {
      // Only two outcomes here: CANCEL stays, and any other reply retries. This dialog call passes
      // false, where the identification step passes true.
      RESPOSTA response = Dialogo.mensagemProxy("Falha de Comunicação!", MENSAGEM_EXCEPTION, false);
      if (response == RESPOSTA.CANCEL) {
         return STEP.ACTUAL;
      }
      return STEP.RETRY;
   }

   @Override
   public void salvar(MTPConfig config) {
      // The port is stored as raw text, while avancar parses it. User and password are saved only
      // when authentication is ticked.
      config.setProperty(MTPConfig.MTP_KEYS.PROXY_HOST, txtProxy.getText());
      config.setProperty(MTPConfig.MTP_KEYS.PROXY_PORT, txtPort.getText());
      config.setProperty(MTPConfig.MTP_KEYS.PROXY_USERNAME, chkUsarAutenticacao.isSelected() ? txtUsuarioProxy.getText() : "");
      config.setProperty(MTPConfig.MTP_KEYS.PROXY_PASSWORD, chkUsarAutenticacao.isSelected() ? txtPasswordProxy.getText() : "");
   }
}
