/*
 * Connects the storage panel's controls to the shared default preferences (MTPConfig) for the
 * cloud collection folder and the email options. The constructor takes the config from the
 * context. initialize copies the stored values into the controls and then wires the folder button
 * and the email checkbox. salvar writes the controls back to the same keys, and validar checks the
 * folder field before saving.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class AccordionArmazenamentoController implements TabConfig {

    private MTPConfig config;

    @FXML
    protected CheckBox cbEnviarXMLPorEmail;
    @FXML
    protected CheckBox cbIncluirPDFEmail;
    @FXML
    protected CheckBox cbManterCopiaXMLEnviado;
    @FXML
    protected TextField tfDiretorioColetaNuvem;

    @FXML protected Button btnSelecionarDiretorioColetaNuvem;

    @FXML
    protected Label lblArmazenamentoNuvem;

    @FXML
    protected HBox hBoxIncluirPDF;

    public AccordionArmazenamentoController(MainContext mainContext) {
        this.config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
    }

    @FXML
    public void initialize(){
        inicializarCampos();
        buttonSelecionarDiretorioColetaNuvem();
        checkBoxEnviarXMLPorEmail();
    }

    private void inicializarCampos(){
        tfDiretorioColetaNuvem.setText(config.getString(MTP_KEYS.IMPORTACAO_PASTA_ENTRADA));
        // The checkbox and the stored key mean opposite things: a true "delete processed files"
        // value shows "keep a copy" unchecked.
        cbManterCopiaXMLEnviado.setSelected(!config.getBoolean(MTP_KEYS.IMPORTACAO_EXCLUIR_ARQUIVOS_PROCESSADOS));
        cbEnviarXMLPorEmail.setSelected(config.getBoolean(MTP_KEYS.IMPORTACAO_ENVIAR_EMAIL));
        // The PDF option loads as checked only when email sending is also on, so email false with
        // the PDF key true shows it unchecked.
        cbIncluirPDFEmail.setSelected(cbEnviarXMLPorEmail.isSelected() && config.getBoolean(MTP_KEYS.IMPORTACAO_ENVIAR_DAME_EMAIL));
        // The PDF row starts hidden whenever email sending is off, matching the listener set up
        // later.
        hBoxIncluirPDF.setVisible(cbEnviarXMLPorEmail.isSelected());
    }

    private void buttonSelecionarDiretorioColetaNuvem(){
        btnSelecionarDiretorioColetaNuvem.setOnAction(event -> FieldsUtil.directoryChooser(tfDiretorioColetaNuvem));
    }

    private void checkBoxEnviarXMLPorEmail(){
        // Visibility follows the selection, whether it changes by mouse or keyboard.
        cbEnviarXMLPorEmail.selectedProperty().addListener((observable, oldValue, newValue) -> hBoxIncluirPDF.setVisible(cbEnviarXMLPorEmail.isSelected()));
    }

    @Override
    public void salvar() {
        config.setProperty(MTP_KEYS.IMPORTACAO_PASTA_ENTRADA, tfDiretorioColetaNuvem.getText());
        // The checkbox is negated back into the "delete processed files" key, undoing the mapping
        // used on load.
        config.setProperty(MTP_KEYS.IMPORTACAO_EXCLUIR_ARQUIVOS_PROCESSADOS, !cbManterCopiaXMLEnviado.isSelected());
        config.setProperty(MTP_KEYS.IMPORTACAO_ENVIAR_EMAIL, cbEnviarXMLPorEmail.isSelected());
        // The PDF flag is stored true only when both boxes are checked, so email off with the PDF
        // box checked saves false.
        config.setProperty(MTP_KEYS.IMPORTACAO_ENVIAR_DAME_EMAIL, cbEnviarXMLPorEmail.isSelected() && cbIncluirPDFEmail.isSelected());
    }

    @Override
    public boolean validar() {
        // No enable flag is passed here, so the collection folder is always checked, unlike the
        // archiving panel's optional folders.
        return FieldsUtil.garantirExistenciaDiretorio(tfDiretorioColetaNuvem,"Informe um diretório válido para coleta dos arquivos XML");
    }

}
