/*
 * Builds the printing tab of a settings screen: it loads printer settings from one shared
 * MTPConfig object into JavaFX controls, shows or hides nested panes as checkboxes and radio
 * buttons change, checks the input, and writes it back. Printing goes either through the system
 * spooler, with a machine printer, tray and paper size, or through a DLL route with a typed
 * printer name, brand, link type and address or port. Each route has a NORMAL and a CONTINGENCIA
 * printer, or defers to injected rule sub-controllers for per-CNPJ/series or ObsCont rules.
 * initialize must run after FXML injection. Callers run validar before salvar.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.impressao.configuracao.MARCA_IMPRESSORA;
import br.com.zenmeren.impressao.configuracao.TIPO_COMUNICACAO;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.ImpressoraWrapper;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.ModelosAtivos;
import br.com.zenmeren.util.RegraObsContWrapper;
import br.com.zenmeren.util.RegraWrapper;

import gov.sefaz.util.Impressora;
import gov.sefaz.util.TIPO_PAPEL;

import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Also implements ModelosAtivos. configurarEventos uses the models returned by
 * getModelosDisponiveis to choose which emission flags to listen to.
 */
public class TabImpressaoController implements TabConfig, ModelosAtivos {

    @FXML
    protected CheckBox cbGravarCopiaPDFImpresso, cbImprimirAutomaticamente;
    @FXML
    protected RadioButton rbImpressoraPadrao, rbImpressoraDiferente,
            rbImpressaoViaSpooler, rbImpressaoViaDll, rbImpressoraPadraoViaDll, rbImpressoraDiferenteViaDll, rbImprimirAutomaticamenteViaDll;
    @FXML
    protected TextField tfDiretorioCopiaPDFImpresso, tfCopiasNormal, tfCopiasContingencia, tfEnderecoNormal,
            tfEnderecoContingencia, tfPortaNormal, tfPortaContingencia, tfImpressoraNormalDll, tfImpressoraContingenciaDll,
            tfCopiasNormalDll, tfCopiasContingenciaDll;
    @FXML
    protected Button btnSelecionarDiretorioCopiaPDFImpresso;
    @FXML
    protected Parent formAddRegra;
    @FXML
    protected ChoiceBox<ImpressoraWrapper> cbImpressorasNormal, cbImpressorasContingencia;
    @FXML
    protected ChoiceBox<String> cbBandejasNormal, cbBandejasContingencia, cbPapelNormal, cbPapelContingencia,
            cbMarcaNormal, cbMarcaContingencia, cbTipoComunicacaoNormal, cbTipoComunicacaoContingencia;
    @FXML
    protected VBox vBoxImpressaoGeral, panelRegrasImpressao, vBoxGravarPDF, vBoxSelecionarPastaPDF,
            vBoxConfigurarImpressao, vBoxImpressoraPadraoGeralDll, vBoxImpressoraDiferenteGeralDll,
            vBoxImprimirAutomaticamente, vBoxImpressoraDiferenteGeral, vBoxImpressoraDiferente,
            vBoxImpressoraPadraoGeral, vBoxImpressoraPadrao, vBoxTipoImpressaoSpooler, vBoxTipoImpressaoDLL,
            vBoxImpressoraPadraoViaDll, vBoxImpressoraDiferenteViaDll, vBoxImpressaoSpooler, vBoxImpressaoDll, vBoxEnderecoNormal,
            vBoxEnderecoContingencia, vBoxPortaNormal, vBoxPortaContingencia;

    @FXML
    protected HBox hBoxConfiguracaoDllNormal, hBoxConfiguracaoDllContingencia;
    @FXML
    protected TabConfig panelRegrasImpressaoController,
            panelRegrasImpressaoDLLController,
            panelRegrasImpressaoObsContController;
    @FXML
    protected VBox vBoxImpressoraDiferenteGeralObsCont;
    @FXML
    protected RadioButton rbImpressoraDiferenteObsCont;
    @FXML
    protected VBox vBoxImpressoraDiferenteObsCont, panelRegrasImpressaoObsCont;
    @FXML
    protected TabConfig panelRegrasImpressaoDLLObsContController;
    @FXML
    protected VBox vBoxImpressoraDiferenteGeralDllObsCont;
    @FXML
    protected RadioButton rbImpressoraDiferenteViaDllObsCont;
    @FXML
    protected VBox vBoxImpressoraDiferenteViaDllObsCont;

    // NFCe
    @FXML
    protected VBox vBoxImprimirDanfceCancelada;
    @FXML
    protected CheckBox cbImprimirDanfceCancelada;

    @FXML
    protected VBox vBoxImprimirDadfeReduzido;
    @FXML
    protected CheckBox cbImprimirDadfeReduzido;

    // Logo Cliente Personalizado
    
    @FXML
    protected VBox vBoxImprimirLogoFromImpressora;  
    @FXML
    protected CheckBox cbImprimirLogoFromImpressora;
    @FXML
    protected VBox vBoxIndiceLogoFromImpressora;
    @FXML
    protected TextField tfIndiceLogoFromImpressora;

    /**
     * Copy count loaded when a rule has no stored copies value.
     */
    private static final String QTD_COPIAS_DEFAULT = "1";
    /**
     * Prefix marking a printer as a DLL printer. It is 14 characters long, so substring(14)
     * removes it exactly: "Personalizada ABC" becomes "ABC".
     */
    private static final String PERSONALIZADA = "Personalizada ";
    /**
     * Used as 2 for the port fields and as 2 - 1 = 1 for the copies fields in inicializarCampos.
     */
    private static final int TAMANHO_MAXIMO_PORTA = 2;
    // Campos com as opçõoes do ChoiceBox
    private final ObservableList<String> cmbBandejas = FXCollections.observableList(ImpressoraWrapper.getBandejas());
    private final ObservableList<String> cmbPapel = FXCollections.observableArrayList(TIPO_PAPEL.stringValues());
    private final ObservableList<String> cmbMarca = FXCollections.observableArrayList(MARCA_IMPRESSORA.stringValues());
    private final ObservableList<String> cmbTiposComunicacao = FXCollections.observableArrayList(TIPO_COMUNICACAO.stringValues());
    private final MainContext mainContext;
    /**
     * Read once in the constructor. Every load in this class reads this instance and every save
     * writes to it.
     */
    private final MTPConfig config;

    public TabImpressaoController(MainContext mainContext) {
        this.mainContext = mainContext;
        this.config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
    }

    @FXML
    public void initialize() {

        // Fills the choice boxes first, so the values set next can match their items.
        inicializarCampos();
        // Copies stored settings into the controls, including the link-type boxes that the lines
        // below read with getValue().
        preencherCamposImpressao();
        // May select rbImpressaoViaDll from the stored printer names, before
        // radioButtonImpressaoDLL reads that state.
        ativarImpressaoViaSpoolerOuDll();
        // Sets the starting address-pane state from the current link type.
        // alternarEntreEnderecoEPorta then refines it and disables fields for USB.
        FieldsUtil.adicionarOuRemoverPane(hBoxConfiguracaoDllNormal, vBoxEnderecoNormal, cbTipoComunicacaoNormal.getValue().equals(TIPO_COMUNICACAO.IP.getNome()));
        FieldsUtil.adicionarOuRemoverPane(hBoxConfiguracaoDllContingencia, vBoxEnderecoContingencia, cbTipoComunicacaoContingencia.getValue().equals(TIPO_COMUNICACAO.IP.getNome()));
        alternarEntreEnderecoEPorta(cbTipoComunicacaoNormal, tfEnderecoNormal, tfPortaNormal, hBoxConfiguracaoDllNormal, vBoxEnderecoNormal, vBoxPortaNormal);
        alternarEntreEnderecoEPorta(cbTipoComunicacaoContingencia, tfEnderecoContingencia, tfPortaContingencia, hBoxConfiguracaoDllContingencia, vBoxEnderecoContingencia, vBoxPortaContingencia);
        // Each radio/checkbox method below first applies the control's current state to its pane,
        // then adds a listener that repeats this on every change.
        checkBoxImprimirAutomaticamente();
        radioButtonImpressaoSpooler();
        checkBoxGravarCopiaPDFImpresso();
        radioButtonImpressaoDLL();
        radioButtonImpressoraPadrao();
        radioButtonImpressoraDiferente();
        radioButtonImpressoraDiferenteObsCont();
        radioButtonImpressoraPadraoViaDll();
        radioButtonImpressoraDiferenteViaDll();
        radioButtonImpressoraDiferenteViaDllObsCont();
        buttonSelecionarDiretorioCopiaPDFImpresso();
        exibirImpressaoViaSpooler();
        exibirImpressaoViaDLL();
        // Runs after the panes are laid out, so the emission and link-type listeners only react to
        // later changes.
        configurarEventos();
        // Has a side effect at startup: it also writes IMPRESSAO_DANFCE_CANCELADA into config.
        configurarImpressaoDanfceCancelada();
        checkboxImprimirDadfeReduzido();
    }

    private void inicializarCampos() {

        // Copias Normal
        MaskFieldUtil.numericField(tfCopiasNormal);
        // Restricts the copies fields to digits, using a limit of 1 (TAMANHO_MAXIMO_PORTA - 1).
        MaskFieldUtil.maxField(tfCopiasNormal, TAMANHO_MAXIMO_PORTA - 1);

        // Copias Normal DLL
        MaskFieldUtil.numericField(tfCopiasNormalDll);
        MaskFieldUtil.maxField(tfCopiasNormalDll, TAMANHO_MAXIMO_PORTA - 1);

        // Copias Contingencia
        MaskFieldUtil.numericField(tfCopiasContingencia);
        MaskFieldUtil.maxField(tfCopiasContingencia, TAMANHO_MAXIMO_PORTA - 1);

        // Copias Contingencia DLL
        MaskFieldUtil.numericField(tfCopiasContingenciaDll);
        MaskFieldUtil.maxField(tfCopiasContingenciaDll, TAMANHO_MAXIMO_PORTA - 1);

        // Porta Normal
        MaskFieldUtil.numericField(tfPortaNormal);
        // Port fields get a limit of 2. validarRegraImpressaoDll asks for a digit-only port when
        // the link type is COM or LPT.
        MaskFieldUtil.maxField(tfPortaNormal, TAMANHO_MAXIMO_PORTA);

        // Porta Contingencia
        MaskFieldUtil.numericField(tfPortaContingencia);
        MaskFieldUtil.maxField(tfPortaContingencia, TAMANHO_MAXIMO_PORTA);

        // opções do ChoiceBox
        cbImpressorasNormal.setItems(FXCollections.observableArrayList(ImpressoraWrapper.getImpressoras()));
        cbImpressorasContingencia.setItems(FXCollections.observableArrayList(ImpressoraWrapper.getImpressoras()));
        cbBandejasNormal.setItems(cmbBandejas);
        cbBandejasContingencia.setItems(cmbBandejas);
        cbPapelNormal.setItems(cmbPapel);
        cbPapelContingencia.setItems(cmbPapel);
        cbMarcaNormal.setItems(cmbMarca);
        cbMarcaContingencia.setItems(cmbMarca);
        cbTipoComunicacaoNormal.setItems(cmbTiposComunicacao);
        cbTipoComunicacaoContingencia.setItems(cmbTiposComunicacao);
    }

    private void configurarEventos() {
        // Listens to the emission flag of each of the six models in getModelosDisponiveis. Any
        // change re-runs exibirImpressaoViaDLL, which itself only reads the NFCe and SAT flags.
        Arrays.stream(getModelosDisponiveis()).forEach(modelo -> mainContext.getEmissaoFromModelo(modelo).addListener((observable, oldValue, newValue)
                -> exibirImpressaoViaDLL()));
        // When a link type changes, the address and port panes and the disabled state of those
        // fields for that printer are redone.
        cbTipoComunicacaoNormal.valueProperty().addListener((observable, oldValue, newValue)
                -> alternarEntreEnderecoEPorta(cbTipoComunicacaoNormal, tfEnderecoNormal, tfPortaNormal, hBoxConfiguracaoDllNormal, vBoxEnderecoNormal, vBoxPortaNormal)
        );
        cbTipoComunicacaoContingencia.valueProperty().addListener((observable, oldValue, newValue)
                -> alternarEntreEnderecoEPorta(cbTipoComunicacaoContingencia, tfEnderecoContingencia, tfPortaContingencia, hBoxConfiguracaoDllContingencia, vBoxEnderecoContingencia, vBoxPortaContingencia)
        );
    }

    /**
     * Puts the spooler section into the print configuration container. Called once, from
     * initialize.
     */
    private void exibirImpressaoViaSpooler() {
        FieldsUtil.adicionarPane(vBoxConfigurarImpressao, vBoxImpressaoSpooler);
    }

    /**
     * The DLL section is shown only while NFCe or SAT emission is active. For example, with NFe
     * alone active it is removed.
     */
    private void exibirImpressaoViaDLL() {
        boolean isEmissaoSAT = mainContext.getEmissaoSAT().getValue();
        boolean isEmissaoNFCe = mainContext.getEmissaoNFCE().getValue();
        if (!isEmissaoNFCe && !isEmissaoSAT) {
            FieldsUtil.removerPane(vBoxConfigurarImpressao, vBoxImpressaoDll);
        } else if (!vBoxConfigurarImpressao.getChildren().contains(vBoxImpressaoDll)) {
            FieldsUtil.adicionarPane(vBoxConfigurarImpressao, vBoxImpressaoDll);
        }
    }

    /**
     * USB disables both fields and leaves the panes as they are. IP shows only the address pane.
     * COM or LPT shows only the port pane. Any other value enables both fields and hides both
     * panes.
     */
    private void alternarEntreEnderecoEPorta(ChoiceBox<String> cbTipoComunicacao, TextField endereco, TextField porta, HBox hBoxConfiguracaoDll, VBox vBoxEndereco, VBox vBoxPorta) {
        if (cbTipoComunicacao.getValue().equals(TIPO_COMUNICACAO.USB.getNome())) {
            endereco.setDisable(true);
            porta.setDisable(true);
        } else {
            endereco.setDisable(false);
            porta.setDisable(false);
            FieldsUtil.adicionarOuRemoverPane(hBoxConfiguracaoDll, vBoxEndereco, cbTipoComunicacao.getValue().equals(TIPO_COMUNICACAO.IP.getNome()));
            FieldsUtil.adicionarOuRemoverPane(hBoxConfiguracaoDll, vBoxPorta, cbTipoComunicacao.getValue().equals(TIPO_COMUNICACAO.COM.getNome()) || cbTipoComunicacao.getValue().equals(TIPO_COMUNICACAO.LPT.getNome()));
        }
    }

    /**
     * The spooler and DLL routes read the same per-type printer, copies and other keys. The stored
     * name's prefix decides which route the value really belongs to.
     */
    private void preencherCamposImpressao() {
        getDadosImpressao("NORMAL", cbImpressorasNormal, tfCopiasNormal, cbBandejasNormal, cbPapelNormal);
        getDadosImpressao("CONTINGENCIA", cbImpressorasContingencia, tfCopiasContingencia, cbBandejasContingencia, cbPapelContingencia);
        getDadosImpressaoViaDll("NORMAL", tfImpressoraNormalDll, tfCopiasNormalDll, cbMarcaNormal, cbTipoComunicacaoNormal, tfEnderecoNormal, tfPortaNormal);
        getDadosImpressaoViaDll("CONTINGENCIA", tfImpressoraContingenciaDll, tfCopiasContingenciaDll, cbMarcaContingencia, cbTipoComunicacaoContingencia, tfEnderecoContingencia, tfPortaContingencia);
        // The stored booleans fill the checkboxes, whose initial pane states are then applied by
        // the toggle methods in initialize.
        cbGravarCopiaPDFImpresso.setSelected(config.getBoolean(MTPConfig.MTP_KEYS.INSTANCIA_GRAVA_PDF_AUTORIZADOS));
        tfDiretorioCopiaPDFImpresso.setText(config.getString(MTPConfig.MTP_KEYS.PASTA_DAME));
        cbImprimirAutomaticamente.setSelected(config.getBoolean(MTPConfig.MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO));
        // One key drives both the spooler and the DLL "different printer" radios. Likewise the
        // ObsCont key on the lines below drives both ObsCont radios.
        rbImpressoraDiferente.setSelected(config.getBoolean(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE));
        rbImpressoraDiferenteObsCont.setSelected(config.getBoolean(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_ATIVO_OBSCONT));
        rbImpressoraDiferenteViaDll.setSelected(config.getBoolean(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE));
        rbImpressoraDiferenteViaDllObsCont.setSelected(config.getBoolean(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_ATIVO_OBSCONT));
        cbImprimirDanfceCancelada.setSelected(config.getBoolean(MTPConfig.MTP_KEYS.IMPRESSAO_DANFCE_CANCELADA));
        cbImprimirDadfeReduzido.setSelected(config.getBoolean(MTPConfig.MTP_KEYS.GERAR_DADFE_REDUZIDA));
        cbImprimirLogoFromImpressora.setSelected(config.getBoolean(MTPConfig.MTP_KEYS.IMPRIMIR_LOGO_FROM_IMPRESSORA));
        // The index field is filled only from the NORMAL logo key. salvar writes the same text to
        // both the NORMAL and CONTINGENCIA keys.
        tfIndiceLogoFromImpressora.setText(config.getString(MTPConfig.MTP_KEYS.IMPRESSORA_NORMAL_CAMINHO_LOGO_CLIENTE_PERSONALIZADO));
    }

    /**
     * Picks the DLL route when any relevant stored NORMAL printer name carries the PERSONALIZADA
     * prefix. It never clears rbImpressaoViaDll.
     */
    private void ativarImpressaoViaSpoolerOuDll() {
        if (config.getBoolean(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE)) {
            // With per-CNPJ/series rules on, each stored rule key is used as the suffix for
            // looking up that rule's NORMAL printer.
            List<String> listaChavesRegras = config.getList(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLA_LISTA_CNPJ_SERIE);
            listaChavesRegras.forEach(this::checkImpressaoViaDll);
        } else if (config.getBoolean(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_ATIVO_OBSCONT)) {
            List<String> listaChavesRegras = config.getList(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLA_LISTA_OBSCONT);
            // ObsCont entries are first turned into their key by
            // RegraObsContWrapper.getObsContKey, then checked the same way.
            listaChavesRegras.forEach(obsCont -> checkImpressaoViaDll(RegraObsContWrapper.getObsContKey(obsCont)));
        } else {
            // With no rule mode on, one check runs with an empty suffix.
            checkImpressaoViaDll("");
        }
    }

    //Gravar copia pdf
    private void checkBoxGravarCopiaPDFImpresso() {
        // Shows the folder picker pane only while PDF copies are enabled. The listener keeps it in
        // sync.
        if (cbGravarCopiaPDFImpresso.isSelected()) {
            FieldsUtil.adicionarPane(vBoxGravarPDF, vBoxSelecionarPastaPDF);
        } else {
            FieldsUtil.removerPane(vBoxGravarPDF, vBoxSelecionarPastaPDF);
        }

        // The listener reads isSelected() again rather than newValue. Both give the same state
        // here.
        cbGravarCopiaPDFImpresso.selectedProperty().addListener((observable, oldValue, newValue)
                -> FieldsUtil.adicionarOuRemoverPane(vBoxGravarPDF, vBoxSelecionarPastaPDF, cbGravarCopiaPDFImpresso.isSelected()));
    }

    private void buttonSelecionarDiretorioCopiaPDFImpresso() {
        // The directory chooser writes the chosen path into the folder text field, which validar
        // later checks.
        btnSelecionarDiretorioCopiaPDFImpresso.setOnAction(event -> FieldsUtil.directoryChooser(tfDiretorioCopiaPDFImpresso));
    }

    private void checkBoxImprimirAutomaticamente() {
        // With automatic printing off at startup, the whole print configuration is hidden and the
        // PDF-copy box is taken out of the spooler type box.
        if (cbImprimirAutomaticamente.isSelected()) {
            FieldsUtil.adicionarPane(vBoxImprimirAutomaticamente, vBoxConfigurarImpressao);
        } else {
            FieldsUtil.removerPane(vBoxImprimirAutomaticamente, vBoxConfigurarImpressao);
            FieldsUtil.removerPane(vBoxTipoImpressaoSpooler, vBoxGravarPDF);
        }

        // On each change the PDF-copy box is re-placed in the container: inside the spooler type
        // box when printing is automatic and via spooler, and directly in the automatic-printing
        // box when printing is off.
        cbImprimirAutomaticamente.selectedProperty().addListener((observable, oldValue, newValue) -> {
            FieldsUtil.adicionarOuRemoverPane(vBoxImprimirAutomaticamente, vBoxConfigurarImpressao, cbImprimirAutomaticamente.isSelected());
            FieldsUtil.adicionarOuRemoverPane(vBoxTipoImpressaoSpooler, vBoxGravarPDF, cbImprimirAutomaticamente.isSelected() && rbImpressaoViaSpooler.isSelected());
            // This call uses the inverse flag of the previous call for the same node
            // vBoxGravarPDF. So when printing is turned off, the PDF option stays reachable
            // outside the print configuration.
            FieldsUtil.adicionarOuRemoverPane(vBoxImprimirAutomaticamente, vBoxGravarPDF, !cbImprimirAutomaticamente.isSelected());
        });
    }

    //VBox Impressora Diferente
    private void radioButtonImpressoraDiferente() {
        // Shows the per-CNPJ/series rule panel only while its radio is selected.
        if (rbImpressoraDiferente.isSelected()) {
            FieldsUtil.adicionarPane(vBoxImpressoraDiferente, panelRegrasImpressao);
        } else {
            FieldsUtil.removerPane(vBoxImpressoraDiferente, panelRegrasImpressao);
        }

        rbImpressoraDiferente.selectedProperty().addListener((observable, oldValue, newValue) -> FieldsUtil.adicionarOuRemoverPane(vBoxImpressoraDiferente, panelRegrasImpressao, rbImpressoraDiferente.isSelected()));
    }

    /**
     * Same pattern for the ObsCont rule panel of the spooler route.
     */
    private void radioButtonImpressoraDiferenteObsCont() {
        if (rbImpressoraDiferenteObsCont.isSelected()) {
            FieldsUtil.adicionarPane(vBoxImpressoraDiferenteObsCont, panelRegrasImpressaoObsCont);
        } else {
            FieldsUtil.removerPane(vBoxImpressoraDiferenteObsCont, panelRegrasImpressaoObsCont);
        }

        rbImpressoraDiferenteObsCont.selectedProperty().addListener((observable, oldValue, newValue) -> FieldsUtil.adicionarOuRemoverPane(vBoxImpressoraDiferenteObsCont, panelRegrasImpressaoObsCont, rbImpressoraDiferenteObsCont.isSelected()));
    }

    //VBox SpoolerImpressão
    private void radioButtonImpressaoSpooler() {
        // When the spooler route is not selected at startup, its type box, PDF-copy box and
        // cancelled-DANFCe box are all hidden.
        if (rbImpressaoViaSpooler.isSelected()) {
            FieldsUtil.adicionarPane(vBoxImpressaoSpooler, vBoxTipoImpressaoSpooler);
        } else {
            FieldsUtil.removerPane(vBoxImpressaoSpooler, vBoxTipoImpressaoSpooler);
            FieldsUtil.removerPane(vBoxImpressaoSpooler, vBoxGravarPDF);
            FieldsUtil.removerPane(vBoxImpressaoSpooler, vBoxImprimirDanfceCancelada);
        }
        // The listener puts the PDF-copy and cancelled-DANFCe boxes inside
        // vBoxTipoImpressaoSpooler, not vBoxImpressaoSpooler where the initial branch removed them
        // from.
        rbImpressaoViaSpooler.selectedProperty().addListener((observable, oldValue, newValue) ->
        {
            FieldsUtil.adicionarOuRemoverPane(vBoxImpressaoSpooler, vBoxTipoImpressaoSpooler, rbImpressaoViaSpooler.isSelected());
            FieldsUtil.adicionarOuRemoverPane(vBoxTipoImpressaoSpooler, vBoxGravarPDF, rbImpressaoViaSpooler.isSelected());
            FieldsUtil.adicionarOuRemoverPane(vBoxTipoImpressaoSpooler, vBoxImprimirDanfceCancelada, rbImpressaoViaSpooler.isSelected());
        });
    }
    //VBox Impressao DLL
    private void radioButtonImpressaoDLL() {
        // Shows the DLL printer type box only while the DLL route radio is selected.
        if (rbImpressaoViaDll.isSelected()) {
            FieldsUtil.adicionarPane(vBoxImpressaoDll, vBoxTipoImpressaoDLL);
        } else {
            FieldsUtil.removerPane(vBoxImpressaoDll, vBoxTipoImpressaoDLL);
        }

        rbImpressaoViaDll.selectedProperty().addListener((observable, oldValue, newValue) -> {
            FieldsUtil.adicionarOuRemoverPane(vBoxImpressaoDll, vBoxTipoImpressaoDLL, rbImpressaoViaDll.isSelected());
        });
    }

    private void radioButtonImpressoraPadrao() {        
        // Shows the default-printer form of the spooler route only while its radio is selected.
        if (rbImpressoraPadrao.isSelected()) {
            FieldsUtil.adicionarPane(vBoxImpressoraPadraoGeral, vBoxImpressoraPadrao);
        } else {
            FieldsUtil.removerPane(vBoxImpressoraPadraoGeral, vBoxImpressoraPadrao);
        }

        rbImpressoraPadrao.selectedProperty().addListener((observable, oldValue, newValue) -> FieldsUtil.adicionarOuRemoverPane(vBoxImpressoraPadraoGeral, vBoxImpressoraPadrao, rbImpressoraPadrao.isSelected()));
    }

    private void radioButtonImpressoraPadraoViaDll() {
        // Same pattern for the default-printer form of the DLL route.
        if (rbImpressoraPadraoViaDll.isSelected()) {
            FieldsUtil.adicionarPane(vBoxImpressoraPadraoGeralDll, vBoxImpressoraPadraoViaDll);
        } else {
            FieldsUtil.removerPane(vBoxImpressoraPadraoGeralDll, vBoxImpressoraPadraoViaDll);
        }
        rbImpressoraPadraoViaDll.selectedProperty().addListener((observable, oldValue, newValue) -> FieldsUtil.adicionarOuRemoverPane(vBoxImpressoraPadraoGeralDll, vBoxImpressoraPadraoViaDll, rbImpressoraPadraoViaDll.isSelected()));
    }

    private void radioButtonImpressoraDiferenteViaDll() {
        // Same pattern for the per-CNPJ/series rule box of the DLL route.
        if (rbImpressoraDiferenteViaDll.isSelected()) {
            FieldsUtil.adicionarPane(vBoxImpressoraDiferenteGeralDll, vBoxImpressoraDiferenteViaDll);
        } else {
            FieldsUtil.removerPane(vBoxImpressoraDiferenteGeralDll, vBoxImpressoraDiferenteViaDll);
        }
        rbImpressoraDiferenteViaDll.selectedProperty().addListener((observable, oldValue, newValue) -> FieldsUtil.adicionarOuRemoverPane(vBoxImpressoraDiferenteGeralDll, vBoxImpressoraDiferenteViaDll, rbImpressoraDiferenteViaDll.isSelected()));
    }

    private void radioButtonImpressoraDiferenteViaDllObsCont() {
        // Same pattern for the ObsCont rule box of the DLL route.
        if (rbImpressoraDiferenteViaDllObsCont.isSelected()) {
            FieldsUtil.adicionarPane(vBoxImpressoraDiferenteGeralDllObsCont, vBoxImpressoraDiferenteViaDllObsCont);
        } else {
            FieldsUtil.removerPane(vBoxImpressoraDiferenteGeralDllObsCont, vBoxImpressoraDiferenteViaDllObsCont);
        }
        rbImpressoraDiferenteViaDllObsCont.selectedProperty().addListener((observable, oldValue, newValue) -> FieldsUtil.adicionarOuRemoverPane(vBoxImpressoraDiferenteGeralDllObsCont, vBoxImpressoraDiferenteViaDllObsCont, rbImpressoraDiferenteViaDllObsCont.isSelected()));
    }

    //Validacoes
    private boolean validarRegraImpressao(ChoiceBox<ImpressoraWrapper> cbImpressoras, TextField tfCopias) {
        //Não possui nenhuma impressora selecionada
        if (cbImpressoras.getSelectionModel().isEmpty()) {
            // Returns false after showing a single message at the first failed check. An empty
            // printer selection fails before copies are looked at.
            Mensagem.validacao("Você não escolheu nenhuma impressora. É necessário configurar pelo menos uma impressora ou desabilitar a impressão automática.", "Ops! Você não escolheu nenhuma impressora!");
            return false;
        }

        //Quantidade de cópias inválida
        if (!NumberUtils.isDigits(tfCopias.getText().trim()) && StringUtils.isNotBlank(tfCopias.getText().trim())) {
            // Blank copies pass, because isDigits is false for blank text and the isNotBlank guard
            // excuses it. Text is trimmed first, so " 3 " passes while "-1" or "a" fail.
            Mensagem.validacao("Cópias deve ser um número inteiro positivo", "Número de cópias inválido!");
            return false;
        }
        return true;
    }

    /**
     * A blank printer name fails first. Then the copies rule runs, the same as for the spooler
     * route. Then a check that depends on the link type runs.
     */
    private boolean validarRegraImpressaoDll(TextField impressora, TextField tfCopias, ChoiceBox<String> tpComunicacao, TextField tfEndereco, TextField tfPorta) {
        //Não possui nenhuma impressora selecionada
        if (StringUtils.isBlank(impressora.getText())) {
            Mensagem.validacao("Você não escolheu nenhuma impressora. É necessário configurar pelo menos uma impressora ou desabilitar a impressão automática.", "Ops! Você não escolheu nenhuma impressora!");
            return false;
        }

        //Quantidade de cópias inválida
        if (!NumberUtils.isDigits(tfCopias.getText().trim()) && StringUtils.isNotBlank(tfCopias.getText().trim())) {
            Mensagem.validacao("Cópias deve ser um número inteiro positivo", "Número de cópias inválido!");
            return false;
        }

        // IP needs a non-blank address. COM and LPT need a digit-only port. Other link types, such
        // as USB, skip both checks.
        if (tpComunicacao.getValue().equals(TIPO_COMUNICACAO.IP.getNome())) {
            if (StringUtils.isBlank(tfEndereco.getText())) {
                Mensagem.validacao("Informe o endereço IP da impressora", "Endereço IP inválido!");
                return false;
            }
        } else if (tpComunicacao.getValue().equals(TIPO_COMUNICACAO.COM.getNome()) || tpComunicacao.getValue().equals(TIPO_COMUNICACAO.LPT.getNome())) {
            // Only blank or non-digit text fails here. For example, "5" passes and "x" fails.
            if (StringUtils.isBlank(tfPorta.getText()) || !NumberUtils.isDigits(tfPorta.getText().trim())) {
                Mensagem.validacao("Porta deve ser um número inteiro positivo entre 1 e 99", "Porta inválida!");
                return false;
            }
        }
        return true;
    }

    /**
     * Fills one spooler printer form from config. A missing copies, tray or paper value falls back
     * to "1", the first tray or the default paper.
     */
    private void getDadosImpressao(String tipoImpressao,
            ChoiceBox<ImpressoraWrapper> impressora, TextField qtdCopias,
            ChoiceBox<String> bandeja, ChoiceBox<String> papel) {

        String nomeImpressora = config.getString(RegraWrapper.getPropriedadeImpressora(tipoImpressao));
        String copiasImpressora = config.getString(RegraWrapper.getPropriedadeImpressoraCopias(tipoImpressao), QTD_COPIAS_DEFAULT);
        String bandejaImpressora = config.getString(RegraWrapper.getPropriedadeImpressoraBandeja(tipoImpressao), cmbBandejas.get(0));
        String papelImpressora = config.getString(RegraWrapper.getPropriedadeImpressoraPapel(tipoImpressao), TIPO_PAPEL.padrao().getNome());
        // A DLL printer name saved with the PERSONALIZADA prefix is stripped back to the typed
        // name before the machine printers are searched.
        if (isImpressoraPersonalizada(nomeImpressora)) {
            //Elimina o texto "Personalizada" do nome da impressora
            nomeImpressora = nomeImpressora.substring(14);
        }

        // The printer box is set only when a machine printer with that name is found. Otherwise it
        // keeps its current selection.
        Impressora impressoraDaMaquina = Impressora.getImpressora(nomeImpressora);
        if (impressoraDaMaquina != null) {
            impressora.setValue(new ImpressoraWrapper(impressoraDaMaquina));
        }
        // Copies, tray and paper are set even when no printer was found.
        qtdCopias.setText(copiasImpressora);
        bandeja.setValue(bandejaImpressora);
        papel.setValue(papelImpressora);
    }

    /**
     * Fills one DLL printer form from config. The brand and link type fall back to their padrao()
     * values.
     */
    private void getDadosImpressaoViaDll(String tipoImpressao, TextField impressora, TextField qtdCopias, ChoiceBox<String> marca, ChoiceBox<String> tipoComunicacao, TextField endereco, TextField porta) {
        String nomeImpressora = config.getString(RegraWrapper.getPropriedadeImpressora(tipoImpressao));
        String copiasImpressora = config.getString(RegraWrapper.getPropriedadeImpressoraCopias(tipoImpressao), QTD_COPIAS_DEFAULT);
        String marcaImpressora = config.getString(RegraWrapper.getPropriedadeImpressoraMarca(tipoImpressao), MARCA_IMPRESSORA.padrao().getNome());
        String tipoComunicacaoImpressora = config.getString(RegraWrapper.getPropriedadeImpressoraTipoComunicacao(tipoImpressao), TIPO_COMUNICACAO.padrao().getNome());
        String enderecoImpressora = config.getString(RegraWrapper.getPropriedadeImpressoraEndereco(tipoImpressao));
        // Name, address and port are filled only when a printer name is stored. Copies, brand and
        // link type are always set.
        if (StringUtils.isNotBlank(nomeImpressora)) {
            // Removes the 14-character prefix that salvarDadosImpressaoDllProperties adds, so
            // "Personalizada ABC" shows as "ABC".
            if (nomeImpressora.startsWith(PERSONALIZADA)) {
                impressora.setText(nomeImpressora.substring(14));
            } else {
                impressora.setText(nomeImpressora);
            }

            // One stored value holds either the IP address or the port. With link type COM and
            // stored "3", the else branch puts "3" into the port field.
            if (enderecoImpressora != null && TIPO_COMUNICACAO.IP.getNome().equals(tipoComunicacaoImpressora)) {
                endereco.setText(enderecoImpressora);
            } else {
                porta.setText(enderecoImpressora);
            }
        }
        // The copies field receives either the stored value or "1".
        qtdCopias.setText(copiasImpressora);
        marca.setValue(marcaImpressora);
        tipoComunicacao.setValue(tipoComunicacaoImpressora);
    }

    /**
     * Writes one spooler printer form. impressora.getValue() is dereferenced, so
     * validarRegraImpressao, which rejects an empty selection, should pass first.
     */
    private void salvarDadosImpressaoProperties(String tipoImpressao,
            ChoiceBox<ImpressoraWrapper> impressora,
            TextField copias,
            ChoiceBox<String> bandeja,
            ChoiceBox<String> papel) {
        config.setProperty(RegraWrapper.getPropriedadeImpressora(tipoImpressao),
                impressora.getValue().toString());
        // Blank copies are stored as "0". The DLL route stores "1" in the same case.
        config.setProperty(RegraWrapper.getPropriedadeImpressoraCopias(tipoImpressao),
                StringUtils.isBlank(copias.getText()) ? "0" : copias.getText());
        config.setProperty(RegraWrapper.getPropriedadeImpressoraBandeja(tipoImpressao),
                bandeja.getValue());
        config.setProperty(RegraWrapper.getPropriedadeImpressoraPapel(tipoImpressao),
                papel.getValue());
    }

    /**
     * Writes one DLL printer form to the same per-type keys that the spooler route uses. The
     * prefix written here is what later marks the printer as a DLL printer.
     */
    private void salvarDadosImpressaoDllProperties(String tipoImpressao,
            TextField impressora, TextField copias, ChoiceBox<String> marca, ChoiceBox<String> tipoComunicacao, TextField tfEndereco, TextField porta) {
        // "ABC" is stored as "Personalizada ABC". checkImpressaoViaDll and
        // isImpressoraPersonalizada detect this prefix on the next load.
        config.setProperty(RegraWrapper.getPropriedadeImpressora(tipoImpressao), PERSONALIZADA + impressora.getText());
        config.setProperty(RegraWrapper.getPropriedadeImpressoraCopias(tipoImpressao), StringUtils.isBlank(copias.getText()) ? "1" : copias.getText());
        // Tray and paper are fixed values for DLL printers: the first tray and TIPO_PAPEL.B0.
        config.setProperty(RegraWrapper.getPropriedadeImpressoraBandeja(tipoImpressao), cmbBandejas.get(0));
        config.setProperty(RegraWrapper.getPropriedadeImpressoraPapel(tipoImpressao), TIPO_PAPEL.B0.getNome());
        config.setProperty(RegraWrapper.getPropriedadeImpressoraMarca(tipoImpressao), marca.getValue());
        config.setProperty(RegraWrapper.getPropriedadeImpressoraTipoComunicacao(tipoImpressao), tipoComunicacao.getValue());
        String endereco;
        // The address key holds the IP text for IP links and the port text for any other link
        // type, matching how getDadosImpressaoViaDll reads it back.
        if (TIPO_COMUNICACAO.IP.getNome().equals(tipoComunicacao.getValue())) {
            endereco = tfEndereco.getText();
        } else {
            endereco = porta.getText();
        }
        config.setProperty(RegraWrapper.getPropriedadeImpressoraEndereco(tipoImpressao), endereco);
    }

    /**
     * Saves the three general settings first. The route, rule and printer keys are written only
     * while automatic printing is selected.
     */
    @Override
    public void salvar() {
        // The DLL branch below overwrites this with false.
        config.setProperty(MTPConfig.MTP_KEYS.INSTANCIA_GRAVA_PDF_AUTORIZADOS, cbGravarCopiaPDFImpresso.isSelected());
        config.setProperty(MTPConfig.MTP_KEYS.PASTA_DAME, tfDiretorioCopiaPDFImpresso.getText());
        config.setProperty(MTPConfig.MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO, cbImprimirAutomaticamente.isSelected());
        // With automatic printing off, nothing from the printer forms or rule panels is written.
        if (cbImprimirAutomaticamente.isSelected()) {
            if (rbImpressaoViaSpooler.isSelected()) {
                // The spooler route records which rule mode is active and USAR_SPOOLER_IMPRESSORA
                // = true. Then it saves either both fixed printers or hands off to the selected
                // rule sub-controller.
                config.setProperty(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE, rbImpressoraDiferente.isSelected());
                config.setProperty(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_ATIVO_OBSCONT, rbImpressoraDiferenteObsCont.isSelected());
                config.setProperty(MTPConfig.MTP_KEYS.USAR_SPOOLER_IMPRESSORA, true);
                if (rbImpressoraPadrao.isSelected()) {
                    salvarDadosImpressaoProperties("NORMAL", cbImpressorasNormal, tfCopiasNormal, cbBandejasNormal, cbPapelNormal);
                    salvarDadosImpressaoProperties("CONTINGENCIA", cbImpressorasContingencia, tfCopiasContingencia, cbBandejasContingencia, cbPapelContingencia);
                } else if (rbImpressoraDiferente.isSelected()) {
                    panelRegrasImpressaoController.salvar();
                } else if (rbImpressoraDiferenteObsCont.isSelected()) {
                    panelRegrasImpressaoObsContController.salvar();
                }
            }

            // This is a separate if, not an else. If the DLL radio is selected, it writes the same
            // mode keys from the DLL radios and USAR_SPOOLER_IMPRESSORA = false.
            if (rbImpressaoViaDll.isSelected()) {
                config.setProperty(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE, rbImpressoraDiferenteViaDll.isSelected());
                config.setProperty(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_ATIVO_OBSCONT, rbImpressoraDiferenteViaDllObsCont.isSelected());
                config.setProperty(MTPConfig.MTP_KEYS.USAR_SPOOLER_IMPRESSORA, false);
                if (rbImpressoraPadraoViaDll.isSelected()) {
                    salvarDadosImpressaoDllProperties("NORMAL", tfImpressoraNormalDll, tfCopiasNormalDll, cbMarcaNormal, cbTipoComunicacaoNormal, tfEnderecoNormal, tfPortaNormal);
                    salvarDadosImpressaoDllProperties("CONTINGENCIA", tfImpressoraContingenciaDll, tfCopiasContingenciaDll, cbMarcaContingencia, cbTipoComunicacaoContingencia, tfEnderecoContingencia, tfPortaContingencia);
                } else if (rbImpressoraDiferenteViaDll.isSelected()) {
                    panelRegrasImpressaoDLLController.salvar();
                } else if (rbImpressoraDiferenteViaDllObsCont.isSelected()) {
                    panelRegrasImpressaoDLLObsContController.salvar();
                }
                // PDF copies are turned off in config whenever the DLL route is saved.
                config.setProperty(MTPConfig.MTP_KEYS.INSTANCIA_GRAVA_PDF_AUTORIZADOS, false);
                config.setProperty(MTPConfig.MTP_KEYS.GERAR_DADFE_REDUZIDA, cbImprimirDadfeReduzido.isSelected());
                config.setProperty(MTPConfig.MTP_KEYS.IMPRIMIR_LOGO_FROM_IMPRESSORA, cbImprimirLogoFromImpressora.isSelected());
            }
            // Both run on each save with automatic printing on: the cancelled-DANFCe flag is tied
            // to the NFCe module, and the logo keys follow the checkboxes.
            configurarImpressaoDanfceCancelada();
            adicionarOuRemoverConfigLogoFromImpressora();
        }
    }

    /**
     * Keeps the logo option tied to the reduced DADFE option, then writes or clears the logo index
     * keys.
     */
    private void adicionarOuRemoverConfigLogoFromImpressora() {
        // Unchecking reduced DADFE also unchecks the logo checkbox. Its listener then hides the
        // index pane, and the config flag is forced to false.
        if (!cbImprimirDadfeReduzido.isSelected()) {
            cbImprimirLogoFromImpressora.setSelected(false);
            config.setProperty(MTPConfig.MTP_KEYS.IMPRIMIR_LOGO_FROM_IMPRESSORA, false);
        }

        if (cbImprimirLogoFromImpressora.isSelected()) {
            // Each comma is stored as backslash-comma, so "1,2" is written as "1\,2". The same
            // text goes to the NORMAL and CONTINGENCIA keys.
            config.setProperty(MTPConfig.MTP_KEYS.IMPRESSORA_NORMAL_CAMINHO_LOGO_CLIENTE_PERSONALIZADO, tfIndiceLogoFromImpressora.getText().replace(",", "\\,"));
            config.setProperty(MTPConfig.MTP_KEYS.IMPRESSORA_CONTINGENCIA_CAMINHO_LOGO_CLIENTE_PERSONALIZADO, tfIndiceLogoFromImpressora.getText().replace(",", "\\,"));
        } else {
            // With the logo option off, both logo keys are set to null.
            config.setProperty(MTPConfig.MTP_KEYS.IMPRESSORA_NORMAL_CAMINHO_LOGO_CLIENTE_PERSONALIZADO, null);
            config.setProperty(MTPConfig.MTP_KEYS.IMPRESSORA_CONTINGENCIA_CAMINHO_LOGO_CLIENTE_PERSONALIZADO, null);
        }

    }

    /**
     * Runs each check group and collects failures into result instead of returning early. As a
     * result, the folder check and the route checks can each show their own message.
     */
    @Override
    public boolean validar() {
        boolean result = true;
        // The checkbox state is passed along, so the folder check can depend on whether PDF copies
        // are enabled.
        if (!FieldsUtil.garantirExistenciaDiretorio(tfDiretorioCopiaPDFImpresso, "Informe um diretório válido para gravar os PDFs impressos", cbGravarCopiaPDFImpresso.isSelected())) {
            result = false;
        }
        if (cbImprimirAutomaticamente.isSelected()) {
            if (rbImpressaoViaSpooler.isSelected()) {
                if (rbImpressoraPadrao.isSelected()) {
                    // The || short-circuits: if the NORMAL form fails, the CONTINGENCIA form is
                    // not checked, so only one message appears.
                    if (!validarRegraImpressao(cbImpressorasNormal, tfCopiasNormal) || !validarRegraImpressao(cbImpressorasContingencia, tfCopiasContingencia)) {
                        result = false;
                    }
                }
                // The rule sub-controller's validar is called only for the selected rule mode. A
                // failure adds a general message on top of any the sub-controller shows.
                if ((rbImpressoraDiferente.isSelected() && !panelRegrasImpressaoController.validar())
                        || (rbImpressoraDiferenteObsCont.isSelected() && !panelRegrasImpressaoObsContController.validar())) {
                    Mensagem.validacao("Informe ao menos uma regra de impressao ou selecione '" + rbImpressoraPadrao.getText() + "'");
                    result = false;
                }
            } else if (rbImpressaoViaDll.isSelected()) {

                if (rbImpressoraPadraoViaDll.isSelected()) {
                    // DLL forms are checked the same way: NORMAL first, CONTINGENCIA only if
                    // NORMAL passes.
                    if (!validarRegraImpressaoDll(tfImpressoraNormalDll, tfCopiasNormalDll, cbTipoComunicacaoNormal, tfEnderecoNormal, tfPortaNormal)
                            || !validarRegraImpressaoDll(tfImpressoraContingenciaDll, tfCopiasContingenciaDll, cbTipoComunicacaoContingencia, tfEnderecoContingencia, tfPortaContingencia)) {
                        result = false;
                    }
                }

                // Same rule-panel check for the DLL route. The message names the spooler route's
                // default-printer radio.
                if ((rbImpressoraDiferenteViaDll.isSelected() && !panelRegrasImpressaoDLLController.validar())
                        || (rbImpressoraDiferenteViaDllObsCont.isSelected() && !panelRegrasImpressaoDLLObsContController.validar())) {
                    Mensagem.validacao("Informe ao menos uma regra de impressao ou selecione '" + rbImpressoraPadrao.getText() + "'");
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * The six models whose emission flags configurarEventos watches.
     */
    @Override
    public MODELO_ME[] getModelosDisponiveis() {
        return new MODELO_ME[]{MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.NFSE, MODELO_ME.CTE, MODELO_ME.MDFE, MODELO_ME.SAT_CFE};
    }

    /**
     * Looks up the NORMAL printer name for one rule suffix and selects the DLL route if the name
     * carries the PERSONALIZADA prefix. It never deselects.
     */
    private void checkImpressaoViaDll(String suffix) {
        String nomeImpressora = config.getString(RegraWrapper.getPropriedadeImpressora("NORMAL", suffix));
        if (isImpressoraPersonalizada(nomeImpressora)) {
            rbImpressaoViaDll.setSelected(true);
        }
    }

    /**
     * Null or blank names are not personalised. For example, "Personalizada ABC" is personalised,
     * while "ABC" and " " are not.
     */
    private boolean isImpressoraPersonalizada(String nomeImpressora) {
        return StringUtils.isNotBlank(nomeImpressora) && nomeImpressora.startsWith(PERSONALIZADA);
    }

    /**
     * Called from initialize and from salvar. Either way it also writes the cancelled-DANFCe key,
     * which is false whenever the NFCe module is off.
     */
    private void configurarImpressaoDanfceCancelada() {
        boolean isModuloNfce = config.getBoolean(MTPConfig.MTP_KEYS.MODULO_ATIVO_EMISSAO_NFCE);

        if (isModuloNfce) {
            // With the NFCe module on, the checkbox is shown and its state is saved. Otherwise the
            // box is hidden and the value is forced to false.
            FieldsUtil.adicionarOuRemoverPane(vBoxConfigurarImpressao, vBoxImprimirDanfceCancelada, true);
            config.setProperty(MTPConfig.MTP_KEYS.IMPRESSAO_DANFCE_CANCELADA, cbImprimirDanfceCancelada.isSelected());
        } else {
            FieldsUtil.adicionarOuRemoverPane(vBoxConfigurarImpressao, vBoxImprimirDanfceCancelada, false);
            config.setProperty(MTPConfig.MTP_KEYS.IMPRESSAO_DANFCE_CANCELADA, false);
        }
    }

    /**
     * Two nested toggles: reduced DADFE shows the logo checkbox, and the logo checkbox shows the
     * index field.
     */
    private void checkboxImprimirDadfeReduzido() {
        if (cbImprimirDadfeReduzido.isSelected()) {
            FieldsUtil.adicionarPane(vBoxImprimirDadfeReduzido, vBoxImprimirLogoFromImpressora);
        } else {
            FieldsUtil.removerPane(vBoxImprimirDadfeReduzido, vBoxImprimirLogoFromImpressora);
        }
        
        // The index pane follows the logo checkbox on its own, even while its parent logo pane is
        // hidden.
        if(cbImprimirLogoFromImpressora.isSelected()){
            FieldsUtil.adicionarPane(vBoxImprimirLogoFromImpressora, vBoxIndiceLogoFromImpressora);
        }else{
            FieldsUtil.removerPane(vBoxImprimirLogoFromImpressora, vBoxIndiceLogoFromImpressora);
        }
        
        // The listeners keep both levels in sync after startup. Unchecking a parent hides only its
        // direct child pane.
        cbImprimirDadfeReduzido.selectedProperty().addListener((observable, oldValue, newValue)
                -> FieldsUtil.adicionarOuRemoverPane(vBoxImprimirDadfeReduzido, vBoxImprimirLogoFromImpressora, cbImprimirDadfeReduzido.isSelected()));
        
        cbImprimirLogoFromImpressora.selectedProperty().addListener((observable, oldValue, newValue)
                -> FieldsUtil.adicionarOuRemoverPane(vBoxImprimirLogoFromImpressora, vBoxIndiceLogoFromImpressora, cbImprimirLogoFromImpressora.isSelected()));
    }
}
