/*
 * Edits a company's digital certificate settings in a JavaFX tab, choosing between a cloud
 * certificate and a local one, and for a local one between A1 (file plus password) and A3 (slot,
 * PIN and hardware library). initialize fills the choice boxes, applies the starting pane layout
 * and then registers listeners that add or remove panes as the radio button, certificate type or
 * A3 model changes. inicializarCertificado copies a Properties into the controls, validar checks
 * the required fields and salvar writes the controls back under MTPConfig keys. The bibliotecaA3
 * field is shared state: choosing an A3 model sets it, and the A3 test button reads it.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.enums.RESPOSTA;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.ca.SimplePKCS11Manager;
import br.com.zenmeren.util.constantes.ConstantesFCD;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TabEmpresaCertificadoController extends ModalEmpresaController {

    private static final Logger LOG = Logger.getLogger(TabEmpresaCertificadoController.class);

    @FXML private TextField txtPathCertificado;
    @FXML private TextField txtSlotA3;
    @FXML private TextField txtCaminhoDLL;
    @FXML private RadioButton rbCertificadoNuvem;
    @FXML private RadioButton rbCertificadoLocal;
    @FXML private ChoiceBox<TipoCertificado> cbTipoCertificado;
    @FXML private ChoiceBox<String> cbModeloA3;
    @FXML private PasswordField txtSenhaCertificado;
    @FXML private PasswordField txtPINA3;
    @FXML private HBox hBoxA1;
    @FXML private HBox hBoxA3;
    @FXML private VBox vBoxCertificadoLocal;
    @FXML private VBox vBoxConfigurarCertificado;
    @FXML private CheckBox chReprocessaFalhaAssinatura;

    /**
     * Library string passed to the PKCS#11 keystore in the A3 test. It is null until a model
     * resolves to a library, and it is reset to null whenever the model goes blank. For a listed
     * model it holds the model's whole biblioteca string; for "Outro..." it holds the chosen file
     * path.
     */
    private String bibliotecaA3;

    public TabEmpresaCertificadoController(MainContext mainContext) {
        super(mainContext);
    }

    /**
     * The layout is applied directly once before the listeners exist, so the first state is right
     * without any change event; later changes go through the listeners.
     */
    @Override
    @FXML
    public void initialize() {

        MaskFieldUtil.numericField(txtSlotA3);
        cbTipoCertificado.setValue(TipoCertificado.A1);
        preencherChoiceBoxes();
        visibilidadeCertificadoLocal();
        visibilidadeCamposCertificado();
        eventosCertificado();
    }

    private void preencherChoiceBoxes() {

        cbTipoCertificado.setItems(FXCollections.observableArrayList(TipoCertificado.getCertificadosDfeClient()));
        cbModeloA3.setItems(FXCollections.observableArrayList(carregarChoiceBoxModeloA3()));
    }

    /**
     * The leading blank entry means no model and the trailing "Outro..." entry asks for a manual
     * file. selecionarDLLCertificadoA3 tests for these exact strings, so they must stay in step
     * with it.
     */
    private List<String> carregarChoiceBoxModeloA3() {

        List<String> list = new ArrayList<>();
        list.add("");

        for (ConstantesFCD.A3_MODELOS_HARDWARE modelo : ConstantesFCD.A3_MODELOS_HARDWARE.values())
            list.add(modelo.getNome());

        list.add("Outro...");

        return list;
    }

    /**
     * Only used at startup; afterwards the listener on rbCertificadoLocal keeps the pane in sync.
     */
    private void visibilidadeCertificadoLocal() {

        if (rbCertificadoLocal.isSelected()) FieldsUtil.adicionarPane(vBoxCertificadoLocal, vBoxConfigurarCertificado);
        else FieldsUtil.removerPane(vBoxCertificadoLocal, vBoxConfigurarCertificado);
    }

    private void eventosCertificado() {

        rbCertificadoLocal.selectedProperty().addListener((observable, oldValue, newValue)
                -> FieldsUtil.adicionarOuRemoverPane(vBoxCertificadoLocal, vBoxConfigurarCertificado, rbCertificadoLocal.isSelected()));

        cbTipoCertificado.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue)
                        -> visibilidadeCamposCertificado());

        // This also fires on programmatic setValue calls, including those in
        // inicializarCertificado, limparCampos and the resets inside selecionarDLLCertificadoA3.
        // Each cbModeloA3.setValue("") therefore re-enters that method through the blank branch.
        cbModeloA3.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue)
                        -> selecionarDLLCertificadoA3());
    }

    /**
     * Any value other than A1, null included, shows the A3 row and hides the A1 row.
     */
    private void visibilidadeCamposCertificado() {

        if (TipoCertificado.A1.equals(cbTipoCertificado.getValue())) {
            FieldsUtil.adicionarPane(vBoxConfigurarCertificado, hBoxA1);
            FieldsUtil.removerPane(vBoxConfigurarCertificado, hBoxA3);
        } else {
            FieldsUtil.adicionarPane(vBoxConfigurarCertificado, hBoxA3);
            FieldsUtil.removerPane(vBoxConfigurarCertificado, hBoxA1);
        }
    }

    @FXML
    public void btnSelecionarPathCertificadoActionPerformed(ActionEvent e) {

        FieldsUtil.fileChooser(getStage(), txtPathCertificado, "Selecione um Certificado", "Certificado Digital", "*.p12", "*.pfx");
    }

    private void selecionarDLLCertificadoA3() {

        // Blank or null model: the path field is cleared and disabled, and bibliotecaA3 becomes
        // null so the A3 test button does nothing.
        if (StringUtils.isBlank(cbModeloA3.getValue())) {

            txtCaminhoDLL.setText("");
            txtCaminhoDLL.setDisable(true);
            bibliotecaA3 = null;

        } else if (cbModeloA3.getValue().equals("Outro...")) {

            RESPOSTA response = Mensagem.confirmar("Selecione a biblioteca", "Selecione a biblioteca do fabricante do equipamento.");
            // On any answer other than YES nothing changes, and bibliotecaA3 and the path field
            // keep their previous values.
            if (response == RESPOSTA.YES) {

                FieldsUtil.fileChooser(txtCaminhoDLL, "Selecione a Biblioteca", new FileChooser.ExtensionFilter("Arquivos de Biblioteca", "*.dll"));

                // The chosen path is read back from the text field. A path that does not exist
                // clears the field and sets the model to blank, which re-enters this method and
                // also nulls bibliotecaA3.
                File file = new File(txtCaminhoDLL.getText());
                if (!file.exists() && !file.isDirectory()) {
                    Mensagem.validacao("O arquivo especificado '" + file.getName() + "' não foi encontrado.", "Arquivo não encontrado!");
                    txtCaminhoDLL.setText("");
                    cbModeloA3.setValue("");
                } else {
                    bibliotecaA3 = txtCaminhoDLL.getText();
                }
            }
        } else {

            ConstantesFCD.A3_MODELOS_HARDWARE modelo = ConstantesFCD.A3_MODELOS_HARDWARE.fromNome(cbModeloA3.getValue());

            // An unknown model name shows a message and resets the combo, which fires the listener
            // again through the blank branch.
            if (modelo == null) {
                Mensagem.validacao("Modelo de A3 não encontrado", "Driver não encontrado");
                cbModeloA3.setValue("");
                return;
            }

            // Only the first token is checked on disk, while bibliotecaA3 keeps the full string.
            // For example, "a b" checks the file "a" but passes "a b" on to the keystore.
            bibliotecaA3 = modelo.getBiblioteca();
            // the library path is the first whitespace-separated token
            File file = new File(bibliotecaA3.split("[\r\n\t ]+")[0]);
            if (!file.exists())  {

                Mensagem.validacao("Os drivers de '" + modelo.getNome() +
                        "' não foram encontrados no sistema.\n" +
                        "Instale-os antes de realizar esta configuração, ou especifique o arquivo de driver" +
                        "manualmente selecionando a opção 'Outros'", "Driver não encontrado");
                cbModeloA3.setValue("");

            } else  {

                // The slot default is applied only when the slot is blank, so a slot loaded by
                // inicializarCertificado is not overwritten.
                txtCaminhoDLL.setText(file.getAbsolutePath());
                txtCaminhoDLL.setDisable(true);

                if (StringUtils.isBlank(txtSlotA3.getText()))
                    txtSlotA3.setText(String.valueOf(modelo.getSlotPadrao()));
            }
        }
    }

    @FXML
    public void btnTestarCertificadoA3ActionPerformed(ActionEvent evt) {

        if (bibliotecaA3 != null) {
            try {

                // A blank or non-numeric slot makes parseInt throw NumberFormatException, which
                // the catch below reports as a failed test.
                KeyStore ks = SimplePKCS11Manager.getInstance()
                        .getPKCS11KeyStore(Integer.parseInt(txtSlotA3.getText()), txtPINA3.getText(), bibliotecaA3, true);

                // Only the first alias is read. An empty keystore makes nextElement throw
                // NoSuchElementException, which is also shown as a failure.
                String alias = ks.aliases().nextElement();
                ks.getKey(alias, null);
                ks.getCertificate(alias);

                Mensagem.sucesso("O Certificado Digital foi validado com sucesso!");

            } catch (Exception e) {

                LOG.debug(e.getMessage(), e);
                StringBuilder msg = new StringBuilder();
                msg.append(e.getMessage());

                // The extra detail is appended only when the exception has a cause with its own
                // cause. For exception → cause → root, the root's class and message are added; a
                // single level of cause adds nothing.
                Throwable cause = e.getCause();
                if (cause != null && cause.getCause() != null) {
                    cause = cause.getCause();
                    msg.append(": ").append(cause.getClass().getSimpleName());
                    msg.append(": ").append(cause.getMessage());
                }

                Mensagem.erro("O Teste Falhou: " + msg, "Falha ao Testar Certificado");
            }
        }
    }

    /**
     * For a cloud type only the radio button is set and the other controls keep their values.
     * CERTIFICADO_CAMINHO_OU_SLOT holds a file path for A1 and a slot for A3, and
     * CERTIFICADO_SENHA_OU_PIN holds a password or a PIN in the same way.
     */
    void inicializarCertificado(Properties configFilial) {

        String tpCert = configFilial.getProperty(MTPConfig.MTP_KEYS.CERTIFICADO_TIPO.name());
        if (TipoCertificado.isNuvem(tpCert)) {
            rbCertificadoNuvem.setSelected(true);

        } else {

            TipoCertificado certificado = TipoCertificado.fromKeystore(tpCert);
            rbCertificadoLocal.setSelected(true);
            cbTipoCertificado.setValue(certificado);

            String caminhoOuSlot = configFilial.getProperty(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_OU_SLOT.name());
            String senhaOuPIN = configFilial.getProperty(MTPConfig.MTP_KEYS.CERTIFICADO_SENHA_OU_PIN.name());
            chReprocessaFalhaAssinatura.setSelected(Boolean.parseBoolean(configFilial.getProperty(MTPConfig.MTP_KEYS.REPROCESSAR_FALHA_ASSINATURA.name())));

            if (certificado == TipoCertificado.A1) {
                txtPathCertificado.setText(caminhoOuSlot);
                txtSenhaCertificado.setText(senhaOuPIN);
            } else if (certificado == TipoCertificado.A3) {

                txtSlotA3.setText(caminhoOuSlot);
                txtPINA3.setText(senhaOuPIN);

                // The model is found from the stored library string. Setting cbModeloA3 fires the
                // listener, which rebuilds bibliotecaA3 and the path field from the model. A
                // stored library that matches no model sets null, and the blank branch then clears
                // the path.
                ConstantesFCD.A3_MODELOS_HARDWARE modelo = ConstantesFCD.A3_MODELOS_HARDWARE.fromBiblioteca(configFilial.getProperty(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_DLL.name()));
                cbModeloA3.setValue((modelo != null ? modelo.getNome() : null));
            }
        }
    }

    boolean certificadoLocalSelecionado() {

        return rbCertificadoLocal.isSelected();
    }

    /**
     * Setting cbModeloA3 to null fires the listener, which also nulls bibliotecaA3 and disables
     * the path field.
     */
    void limparCampos() {

        rbCertificadoNuvem.setSelected(true);
        rbCertificadoLocal.setSelected(false);
        cbTipoCertificado.setValue(TipoCertificado.A1);
        txtPathCertificado.setText("");
        txtSenhaCertificado.setText("");
        txtSlotA3.setText("");
        txtPINA3.setText("");
        cbModeloA3.setValue(null);
        txtCaminhoDLL.setText("");
        chReprocessaFalhaAssinatura.setSelected(false);
    }

    /**
     * Cloud and the case where neither radio is selected both blank the certificate keys and write
     * "false" for reprocessing; they differ only in CERTIFICADO_TIPO. The A1 branch does not write
     * CERTIFICADO_CAMINHO_DLL, so that key keeps whatever value configFilial already had.
     */
    public void salvar(Properties configFilial) {

        if (rbCertificadoNuvem.isSelected()) {

            configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_TIPO.name(), TipoCertificado.NUVEM.getKeystoreType());
            configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_OU_SLOT.name(), "");
            configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_SENHA_OU_PIN.name(), "");
            configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_DLL.name(), "");
            configFilial.setProperty(MTPConfig.MTP_KEYS.REPROCESSAR_FALHA_ASSINATURA.name(), "false");

        } else if (certificadoLocalSelecionado()) {

            // cbTipoCertificado must hold a value here. Any type other than A1 is saved as A3.
            if (cbTipoCertificado.getValue().equals(TipoCertificado.A1)) {

                configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_TIPO.name(), TipoCertificado.A1.getKeystoreType());
                configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_OU_SLOT.name(), txtPathCertificado.getText());
                configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_SENHA_OU_PIN.name(), txtSenhaCertificado.getText());
                configFilial.setProperty(MTPConfig.MTP_KEYS.REPROCESSAR_FALHA_ASSINATURA.name(), String.valueOf(chReprocessaFalhaAssinatura.isSelected()));

            } else {

                configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_TIPO.name(), TipoCertificado.A3.getKeystoreType());
                configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_OU_SLOT.name(), txtSlotA3.getText());
                configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_SENHA_OU_PIN.name(), txtPINA3.getText());
                configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_DLL.name(), txtCaminhoDLL.getText());
                configFilial.setProperty(MTPConfig.MTP_KEYS.REPROCESSAR_FALHA_ASSINATURA.name(), String.valueOf(chReprocessaFalhaAssinatura.isSelected()));
            }
        } else {

            configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_TIPO.name(), "");
            configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_OU_SLOT.name(), "");
            configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_SENHA_OU_PIN.name(), "");
            configFilial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_DLL.name(), "");
            configFilial.setProperty(MTPConfig.MTP_KEYS.REPROCESSAR_FALHA_ASSINATURA.name(), "false");
        }
    }

    /**
     * Stops at the first missing field for the selected type and shows one message for it. Cloud,
     * no selection, and any type other than A1 or A3 always pass. A3 requires both a model and a
     * library path.
     */
    public boolean validar() {

        boolean result = true;

        if (rbCertificadoLocal.isSelected()) {

            if (cbTipoCertificado.getValue().equals(TipoCertificado.A1)) {

                if (StringUtils.isBlank(txtPathCertificado.getText())) {

                    result = false;
                    Mensagem.validacao("Informe o arquivo do Certificado Digital", "Ops! Campo obrigatório não preenchido!");

                } else if (StringUtils.isBlank(txtSenhaCertificado.getText())) {

                    result = false;
                    Mensagem.validacao("Informe a Senha do Certificado Digital", "Ops! Campo obrigatório não preenchido!");
                }
            } else if (cbTipoCertificado.getValue().equals(TipoCertificado.A3)) {

                if (StringUtils.isBlank(txtSlotA3.getText())) {

                    result = false;
                    Mensagem.validacao("Informe o Slot do Certificado Digital", "Ops! Campo obrigatório não preenchido!");

                } else if (StringUtils.isBlank(txtPINA3.getText())) {

                    result = false;
                    Mensagem.validacao("Informe a Senha/PIN do Certificado Digital", "Ops! Campo obrigatório não preenchido!");

                } else if (StringUtils.isBlank(cbModeloA3.getValue()) || StringUtils.isBlank(txtCaminhoDLL.getText())) {

                    result = false;
                    Mensagem.validacao("Informe a Biblioteca do Certificado Digital", "Ops! Campo obrigatório não preenchido!");
                }
            }
        }

        return result;
    }
}
