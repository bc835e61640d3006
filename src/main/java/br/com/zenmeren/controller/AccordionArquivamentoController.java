/*
 * Loads and saves three archiving options: process XML for the DFe models, emitted CF-e XML, and
 * offline NFC-e XML, each with a folder and a split-by option. Visibility works on two levels. A
 * whole section is added to vBoxArquivamento only while a related emission model is active in the
 * context, and its folder pane is shown only while its enable checkbox is selected. initialize
 * loads the values and computes the initial visibility before registering listeners. salvar writes
 * every control back to its key, and validar checks each folder together with its enable flag.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.nfe.MEConfig.ME_KEYS;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.ModelosAtivos;

import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class AccordionArquivamentoController implements TabConfig, ModelosAtivos {

    private MTPConfig config;

    @FXML
    protected VBox vBoxArquivamento;
    @FXML
    protected VBox vBoxGravarProcDFe;
    @FXML
    protected VBox vBoxGravarProcCFe;
    @FXML
    protected VBox vBoxGravarXmlOffNfce;
    @FXML
    protected VBox vBoxSelecionarPastaProcDFe;
    @FXML
    protected VBox vBoxSelecionarPastaXmlCfe;
    @FXML
    protected VBox vBoxSelecionarPastaXmlOffNfce;

    @FXML
    protected CheckBox cbGravarProcDFe;
    @FXML
    protected CheckBox cbGravarXmlCfe;
    @FXML
    protected CheckBox cbGravarXmlOffNfce;
    @FXML
    protected CheckBox cbSepararProcPorCnpj;
    @FXML
    private CheckBox cbGravarProcEventoDFe;
    @FXML
    protected CheckBox cbSepararCFePorData;
    @FXML
    protected CheckBox cbSepararXmlOffNfcePorCnpj;


    @FXML
    protected TextField tfDiretorioProcDFe;
    @FXML
    protected TextField tfDiretorioXmlCfe;
    @FXML
    protected TextField tfDiretorioXmlOffNfce;

    @FXML protected Button btnSelecionarDiretorioProcDFe;
    @FXML protected Button btnSelecionarDiretorioXmlCfe;
    @FXML protected Button btnSelecionarDiretorioXmlOffNfce;

    /**
     * The context is kept, not just the config, because the visibility methods read its emission
     * properties each time a listener fires.
     */
    private MainContext mainContext;

    public AccordionArquivamentoController(MainContext mainContext) {
        this.mainContext = mainContext;
        this.config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
    }

    @FXML
    public void initialize(){
        cbGravarProcDFe.setSelected(config.getBoolean(ME_KEYS.HABILITAR_GRAVAR_PROC));
        tfDiretorioProcDFe.setText(config.getString(ME_KEYS.PASTA_BASE_GRAVAR_PROC));
        cbSepararProcPorCnpj.setSelected(config.getBoolean(ME_KEYS.SEPARAR_PROC_POR_CNPJ));
        cbGravarProcEventoDFe.setSelected(config.getBoolean(MOTOR_KEYS.HABILITAR_GRAVAR_PROC_EVENTO));
        cbGravarXmlCfe.setSelected(config.getBoolean(ME_KEYS.HABILITAR_GRAVAR_CFE_EMITIDO));
        tfDiretorioXmlCfe.setText(config.getString(ME_KEYS.PASTA_BASE_GRAVA_CFE_EMITIDO));
        cbSepararCFePorData.setSelected(config.getBoolean(ME_KEYS.SEPARAR_CFE_POR_DATA));
        cbGravarXmlOffNfce.setSelected(config.getBoolean(MTP_KEYS.INSTANCIA_ARQUIVA_XML_OFF_NFCE));
        tfDiretorioXmlOffNfce.setText(config.getString(MTP_KEYS.PASTA_ARQUIVACAO_XML_OFF_NFCE));
        cbSepararXmlOffNfcePorCnpj.setSelected(config.getBoolean(MTP_KEYS.DIVISAO_PASTAS_POR_CNPJ_XML_OFF_NFCE));

        // Visibility is computed explicitly here because the listeners are registered only at the
        // end of initialize, so the setSelected calls above never trigger them.
        exibirConfiguracoesGravarProcDFe();
        exibirConfiguracoesGravarProcCFe();
        exibirConfiguracoesGravarXmlOffNfce();
        exibirGravarProcDFe();
        exibirGravarProcCFe();
        exibirGravarXmlOffNfce();
        buttonSelecionarDiretorioXmlCfe();
        buttonSelecionarDiretorioProcDFe();
        buttonSelecionarDiretorioOffNfce();
        configurarEventos();
    }

    private void configurarEventos() {
        // One listener is added per model returned by getModelosDisponiveis, and each one
        // refreshes all three sections. A section can depend on several models; for example, the
        // process section depends on five.
        Arrays.stream(getModelosDisponiveis()).forEach(modelo -> {
            mainContext.getEmissaoFromModelo(modelo).addListener((observable, oldValue, newValue) -> {
                exibirGravarProcDFe();
                exibirGravarProcCFe();
                exibirGravarXmlOffNfce();
            });
        });
        // These listeners toggle only the inner folder pane of each section. Showing the section
        // itself depends on the models, not the checkboxes.
        cbGravarXmlCfe.selectedProperty().addListener((observable, oldValue, newValue) -> exibirConfiguracoesGravarProcCFe());
        cbGravarProcDFe.selectedProperty().addListener((observable, oldValue, newValue) -> exibirConfiguracoesGravarProcDFe());
        cbGravarXmlOffNfce.selectedProperty().addListener((observable, oldValue, newValue) -> exibirConfiguracoesGravarXmlOffNfce());
    }

    private void buttonSelecionarDiretorioXmlCfe() {
        btnSelecionarDiretorioXmlCfe.setOnAction(event -> {
            FieldsUtil.directoryChooser(tfDiretorioXmlCfe);
        });
    }

    private void buttonSelecionarDiretorioProcDFe() {
        btnSelecionarDiretorioProcDFe.setOnAction(event -> {
            FieldsUtil.directoryChooser(tfDiretorioProcDFe);
        });
    }

    private void buttonSelecionarDiretorioOffNfce() {
        btnSelecionarDiretorioXmlOffNfce.setOnAction(event -> {
            FieldsUtil.directoryChooser(tfDiretorioXmlOffNfce);
        });
    }

    private void exibirConfiguracoesGravarProcDFe(){
        FieldsUtil.adicionarOuRemoverPane(vBoxGravarProcDFe, vBoxSelecionarPastaProcDFe, cbGravarProcDFe.isSelected());
    }

    private void exibirConfiguracoesGravarProcCFe(){
        FieldsUtil.adicionarOuRemoverPane(vBoxGravarProcCFe, vBoxSelecionarPastaXmlCfe, cbGravarXmlCfe.isSelected());
    }

    private void exibirConfiguracoesGravarXmlOffNfce(){
        FieldsUtil.adicionarOuRemoverPane(vBoxGravarXmlOffNfce, vBoxSelecionarPastaXmlOffNfce, cbGravarXmlOffNfce.isSelected());
    }

    private void exibirGravarProcDFe() {
        // The process section appears if any one of these five models is active. SAT_CFE is not
        // among them and has its own section.
        boolean isAtivo = FieldsUtil.isModeloAtivo(mainContext, MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.NFSE, MODELO_ME.CTE, MODELO_ME.MDFE);
        FieldsUtil.adicionarOuRemoverPane(vBoxArquivamento, vBoxGravarProcDFe, isAtivo);
    }

    private void exibirGravarProcCFe() {
        // The CF-e section follows only the SAT emission property.
        FieldsUtil.adicionarOuRemoverPane(vBoxArquivamento, vBoxGravarProcCFe, mainContext.getEmissaoSAT().getValue());
    }

    private void exibirGravarXmlOffNfce() {
        // The offline NFC-e section follows only the NFC-e emission property. NFC-e being active
        // also shows the process section.
        FieldsUtil.adicionarOuRemoverPane(vBoxArquivamento, vBoxGravarXmlOffNfce, mainContext.getEmissaoNFCE().getValue());
    }

    @Override
    public void salvar() {
        config.setProperty(ME_KEYS.HABILITAR_GRAVAR_PROC, cbGravarProcDFe.isSelected());
        config.setProperty(ME_KEYS.PASTA_BASE_GRAVAR_PROC, tfDiretorioProcDFe.getText());
        config.setProperty(ME_KEYS.SEPARAR_PROC_POR_CNPJ, cbSepararProcPorCnpj.isSelected());
        // The event-process flag comes from a separate key set, MOTOR_KEYS, and is saved
        // regardless of whether the process checkbox is selected.
        config.setProperty(MOTOR_KEYS.HABILITAR_GRAVAR_PROC_EVENTO, cbGravarProcEventoDFe.isSelected());
        config.setProperty(ME_KEYS.HABILITAR_GRAVAR_CFE_EMITIDO, cbGravarXmlCfe.isSelected());
        config.setProperty(ME_KEYS.PASTA_BASE_GRAVA_CFE_EMITIDO, tfDiretorioXmlCfe.getText());
        config.setProperty(ME_KEYS.SEPARAR_CFE_POR_DATA, cbSepararCFePorData.isSelected());
        config.setProperty(MTP_KEYS.INSTANCIA_ARQUIVA_XML_OFF_NFCE, cbGravarXmlOffNfce.isSelected());
        config.setProperty(MTP_KEYS.PASTA_ARQUIVACAO_XML_OFF_NFCE, tfDiretorioXmlOffNfce.getText());
        config.setProperty(MTP_KEYS.DIVISAO_PASTAS_POR_CNPJ_XML_OFF_NFCE, cbSepararXmlOffNfcePorCnpj.isSelected());
    }

    @Override
    public boolean validar() {
        // All three checks run even after an earlier one fails, so every folder field is checked
        // in one pass. Each call also receives whether its feature is enabled.
        boolean result = true;
        if (!FieldsUtil.garantirExistenciaDiretorio(tfDiretorioXmlCfe,"Informe um diretório válido para a pasta onde serão gravados os XML's do CF-e", cbGravarXmlCfe.isSelected())){
            result = false;
        }
        if(!FieldsUtil.garantirExistenciaDiretorio(tfDiretorioProcDFe, "Informe um diretório válido para a pasta onde serão gravados o Proc NFe/CTe", cbGravarProcDFe.isSelected())){
            result = false;
        }
        if(!FieldsUtil.garantirExistenciaDiretorio(tfDiretorioXmlOffNfce, "Informe um diretório válido para a pasta onde serão gravados o XML OFF NFCe", cbGravarXmlOffNfce.isSelected())) {
            result = false;
        }
        return result;
    }

    @Override
    public MODELO_ME[] getModelosDisponiveis() {
        // The five DFe models plus SAT_CFE, which is exactly the set whose emission changes
        // configurarEventos listens to.
        return new MODELO_ME[]{MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.NFSE, MODELO_ME.CTE, MODELO_ME.MDFE, MODELO_ME.SAT_CFE};
    }
}
