/*
 * Backs a JavaFX settings tab for SAT. The tab's FXML fields are filled from an MTPConfig read
 * once in the constructor, the user edits them, validar checks them, and salvar writes them back
 * into that same object. initialize must run after FXML injection: it wires the model and
 * architecture listeners, loads the software-house CNPJ choices for the current environment and
 * sets up the POS table. The AMBIENTE value decides, both on load and on save, whether
 * homologation or production CNPJs are offered and which fallback is stored. POS devices are
 * edited through a form above the table and kept in a list that salvar does not write.
 */
package br.com.zenmeren.controller;

import static br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE.HOMOLOGACAO;
import static br.com.zenmeren.dll.DLL.listarDllsSat;
import static br.com.zenmeren.enums.CNPJ_SOFTWARE_HOUSE.OOBJ;
import static br.com.zenmeren.enums.CNPJ_SOFTWARE_HOUSE.OUTRO;
import static br.com.zenmeren.enums.CNPJ_SOFTWARE_HOUSE.SAT_HOMOLOGACAO;
import static br.com.zenmeren.enums.CNPJ_SOFTWARE_HOUSE.SAT_HOMOLOGACAO_SWEDA;
import static br.com.zenmeren.enums.CNPJ_SOFTWARE_HOUSE.isCnpjHom;
import static br.com.zenmeren.enums.CNPJ_SOFTWARE_HOUSE.isCnpjProd;
import static br.com.zenmeren.enums.CNPJ_SOFTWARE_HOUSE.isOutro;
import static br.com.zenmeren.enums.CNPJ_SOFTWARE_HOUSE.listaCnpjsSoftwareHom;
import static br.com.zenmeren.enums.CNPJ_SOFTWARE_HOUSE.listaCnpjsSoftwareProd;
import static br.com.zenmeren.util.FieldsUtil.adicionarOuRemoverPane;
import static br.com.zenmeren.util.FieldsUtil.directoryChooser;
import static br.com.zenmeren.util.FieldsUtil.garantirExistenciaDiretorio;
import static java.lang.Integer.parseInt;
import static javafx.collections.FXCollections.observableList;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import br.com.zenmeren.dll.DLL;
import br.com.zenmeren.enums.CNPJ_SOFTWARE_HOUSE;
import br.com.zenmeren.enums.RESPOSTA;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.nfe.MEConfig.ME_KEYS;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.observables.ObservablePOS;
import br.com.zenmeren.util.ui.ButtonCell;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TabSATController implements TabConfig {

    private static final Logger LOG = Logger.getLogger(TabSATController.class);

    private static final String STYLE_BUTTON_INVISIBLE = "button-invisible";

    // SAT

    @FXML
    protected ChoiceBox<DLL> choiceBoxModelo;

    @FXML
    protected ChoiceBox<CNPJ_SOFTWARE_HOUSE> choiceBoxCnpjSoftwareHouse;

    @FXML
    protected PasswordField tfCodigoAtivacao;

    // Integrador Fiscal

    @FXML
    protected TextField tfDiretorioInputIntegrador;

    @FXML
    protected TextField tfDiretorioOutputIntegrador;

    @FXML
    protected TextField tfChaveAcessoValidador;

    @FXML
    protected TextField tfChaveRequisicao;

    @FXML
    protected TextField tfCnpjSoftwareHouseAlt;

    @FXML
    protected TextField tfCodigoEstabelecimento;

    // Cadastro de Dispositivos POS

    @FXML
    protected TextField tfIdentificacao;

    @FXML
    protected TextField tfDescricao;

    @FXML
    protected TextField tfSerial;

    @FXML
    protected Button btnSelecionarDiretorioInputIntegrador;

    @FXML
    protected Button btnSelecionarDiretorioOutputIntegrador;

    @FXML
    protected TableView<ObservablePOS> tablePos;

    @FXML
    protected TableColumn<ObservablePOS, Void> colRemover;

    @FXML
    protected TableColumn<ObservablePOS, Void> colEditar;

    @FXML
    protected VBox pnlParamsIntegrador;

    @FXML
    protected VBox vboxContainer;

    @FXML
    protected RadioButton rbArquitetura64;

    @FXML
    protected RadioButton rbArquitetura32;

    @FXML
    protected CheckBox cbForcarConteudoString;

    // Outros

    protected SimpleObjectProperty<ObservablePOS> dispositivoSelecionado;
    /**
     * Kept so the listener can be removed before a new one is added each time the CNPJ setup
     * reruns, including after every save.
     */
    private ChangeListener<Number> listenerCnpjSoftwareHouse;

    /**
     * Read by initialization, validation and save, and changed in place by salvar.
     */
    private MTPConfig config;

    /**
     * Backing list of tablePos. Rows are added, replaced and removed only through this list; it
     * starts empty.
     */
    private ObservableList<ObservablePOS> dispositivosPos = FXCollections.observableArrayList();

    /********************************************************************************
     * 
     * Inicializacao e Eventos
     * 
     *******************************************************************************/

    public TabSATController(MainContext mainContext) {
        this.config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
    }

    @FXML
    public void initialize() {
        // Registered before the fields are filled, so setting the stored model during loading also
        // fires the panel update.
        choiceBoxModeloChangeListener();
        inicializarCampos();
        buttonSelecionarDiretorioInputIntegrador();
        buttonSelecionarDiretorioOutputIntegrador();
    }

    private void inicializarCampos() {
        configurarArquiteturaDll();
        configuraPropriedadesCnpjSoftwareHouse();

        tfCodigoAtivacao.setText(config.getString(ME_KEYS.CODIGO_ATIVACAO_SAT));
        cbForcarConteudoString.setSelected(
            config.getBoolean(MTP_KEYS.FUNCAO_ENVIAR_VENDA_COM_CONTEUDO_STRING));
        // This second call reloads the items and replaces the listener registered by the first
        // call.
        configuraPropriedadesCnpjSoftwareHouse();
        // Must exist before inicializarTableColumns binds it to the table selection.
        dispositivoSelecionado = new SimpleObjectProperty<>();
        inicializarTableColumns();
    }

    private void configurarArquiteturaDll() {
        boolean isArquitetura64 = config.getBoolean(MTP_KEYS.ARQUITETURA_AMBIENTE_X64);
        String nomeDll = config.getString(ME_KEYS.DLL_INTEGRACAO_SAT);
        DLL dll =
                StringUtils.isNotBlank(nomeDll) ? DLL.valueOf(nomeDll) : DLL.TANCA;
        rbArquitetura32.setSelected(!isArquitetura64);
        rbArquitetura64.setSelected(isArquitetura64);
        choiceBoxModelo.setItems(observableList(listarDllsSat(isArquitetura64)));
        choiceBoxModelo.setValue(dll);
        // Added after the initial radio state is set, so loading does not reload the model list a
        // second time.
        addListenerRbArquitetura64();
        addListenerRbArquitetura32();
    }

    private void addListenerRbArquitetura64() {

        rbArquitetura64.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Only the newly selected button acts. Deselecting the other button fires that
            // button's listener too, but it does nothing because of this check.
            if (rbArquitetura64.isSelected()) {
                choiceBoxModelo.setItems(observableList(listarDllsSat(true)));
                rbArquitetura32.setSelected(false);
            }
        });
    }

    private void addListenerRbArquitetura32() {

        rbArquitetura32.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (rbArquitetura32.isSelected()) {
                choiceBoxModelo.setItems(observableList(listarDllsSat(false)));
                rbArquitetura64.setSelected(false);
            }
        });
    }

    private void configuraPropriedadesCnpjSoftwareHouse() {
        boolean isHomologacao =
                parseInt(config.getString(MTPConfig.MTP_KEYS.AMBIENTE)) == HOMOLOGACAO.getValue();
        inicializarListaCnpjSoftwareHouse(isHomologacao);
        adicionarListenerCnpjSoftwareHouse(isHomologacao);
        // Items are set first and the listener is added before the value, so setting the stored
        // value already updates the free-text field's visibility.
        preencherCnpjSoftwareHouse(isHomologacao);
    }

    private void preencherCnpjSoftwareHouse(boolean isHomologacao) {
        String cnpj = config.getString(ME_KEYS.CNPJ_SOFTWARE_HOUSE);
        CNPJ_SOFTWARE_HOUSE softwareHouse = CNPJ_SOFTWARE_HOUSE.fromCnpj(cnpj);

        if (softwareHouse == CNPJ_SOFTWARE_HOUSE.OUTRO) {
            tfCnpjSoftwareHouseAlt.setText(cnpj);
        }

        // A production CNPJ loaded while in homologation is shown as OUTRO with the CNPJ in the
        // free-text field, rather than as a selected list entry.
        if (isCnpjProd(softwareHouse) && isHomologacao) {
            choiceBoxCnpjSoftwareHouse.setValue(OUTRO);
            tfCnpjSoftwareHouseAlt.setText(cnpj);
        } else {
            choiceBoxCnpjSoftwareHouse.setValue(softwareHouse);
        }
    }

    private void inicializarListaCnpjSoftwareHouse(boolean isHomologacao) {
        if (isHomologacao) {
            choiceBoxCnpjSoftwareHouse
                    .setItems(observableList(listaCnpjsSoftwareHom()));
        } else {
            choiceBoxCnpjSoftwareHouse
                    .setItems(observableList(observableList(listaCnpjsSoftwareProd())));
            // In production the free-text field starts hidden; the listener only shows it for
            // OUTRO in homologation.
            tfCnpjSoftwareHouseAlt.setVisible(false);
        }
    }

    private void adicionarListenerCnpjSoftwareHouse(boolean isHomologacao) {
        // Each call replaces the listener of the previous one, which holds an older isHomologacao.
        if (listenerCnpjSoftwareHouse != null) {
            choiceBoxCnpjSoftwareHouse.getSelectionModel().selectedIndexProperty().removeListener(listenerCnpjSoftwareHouse);
        }
        listenerCnpjSoftwareHouse = (observableValue, oldIndex, selectedIndex) -> {
                    // A negative index means nothing is selected. Falling back to OUTRO fires this
                    // listener again with OUTRO's index.
                    if ((Integer) selectedIndex < 0) {
                        choiceBoxCnpjSoftwareHouse.setValue(OUTRO);
                    } else {
                        CNPJ_SOFTWARE_HOUSE cnpjSelecionado =
                                choiceBoxCnpjSoftwareHouse.getItems().get((Integer) selectedIndex);
                        if (isOutro(cnpjSelecionado) && isHomologacao) {
                            tfCnpjSoftwareHouseAlt.setVisible(true);
                        } else {
                            // Clearing the text matters because salvar and validar look at this
                            // field's text even when it is hidden.
                            tfCnpjSoftwareHouseAlt.setVisible(false);
                            tfCnpjSoftwareHouseAlt.setText(null);
                        }
                    }
                };
        choiceBoxCnpjSoftwareHouse.getSelectionModel().selectedIndexProperty().addListener(listenerCnpjSoftwareHouse);
    }

    private void inicializarTableColumns() {
        // Each button cell calls back with its row index; the functions return Void, so they end
        // with return null.
        colRemover.setCellFactory(ButtonCell.buildTrash(STYLE_BUTTON_INVISIBLE, this::removerPos));
        colEditar
                .setCellFactory(ButtonCell.buildEdit(STYLE_BUTTON_INVISIBLE, this::editarItemRegistro));

        // Bound, so it always mirrors the table selection; criarDispositivoPos reads it to choose
        // between adding and updating.
        dispositivoSelecionado.bind(tablePos.getSelectionModel().selectedItemProperty());
        // The one-argument lambda picks the InvalidationListener overload. When the selection is
        // cleared the value is null, and preencherFormDispositivoPos leaves the form as it is.
        tablePos.getSelectionModel().selectedItemProperty().addListener(
            e -> preencherFormDispositivoPos(dispositivoSelecionado.get()));
        tablePos.setItems(dispositivosPos);

    }

    @Override
    public void salvar() {
        // Throws NullPointerException when no model is chosen; validar rejects that state. It is
        // written first because the fallback branch below reads this value back from config.
        config.setProperty(ME_KEYS.DLL_INTEGRACAO_SAT, choiceBoxModelo.getValue().name());
        CNPJ_SOFTWARE_HOUSE cnpjSelecionado =
                choiceBoxCnpjSoftwareHouse.getSelectionModel().getSelectedItem();

        // Homologation order: a typed CNPJ with OUTRO selected wins; otherwise a homologation
        // entry stores its own CNPJ; anything else, such as OUTRO with blank text, stores the
        // model's default homologation CNPJ.
        if (parseInt(config.getString(MTPConfig.MTP_KEYS.AMBIENTE)) == HOMOLOGACAO.getValue()) {
            if (isNotBlank(tfCnpjSoftwareHouseAlt.getText()) && isOutro(cnpjSelecionado)) {
                config.setProperty(ME_KEYS.CNPJ_SOFTWARE_HOUSE, this.tfCnpjSoftwareHouseAlt.getText());
            } else if (isCnpjHom(cnpjSelecionado)) {
                config.setProperty(ME_KEYS.CNPJ_SOFTWARE_HOUSE, cnpjSelecionado.getCnpj());
            } else {
                String dll = config.getString(ME_KEYS.DLL_INTEGRACAO_SAT);
                // The comparison ignores case, so a stored "sweda" also selects the SWEDA
                // homologation CNPJ.
                if (StringUtils.equalsAnyIgnoreCase(DLL.SWEDA.name(), dll)) {
                    config.setProperty(ME_KEYS.CNPJ_SOFTWARE_HOUSE, SAT_HOMOLOGACAO_SWEDA.getCnpj());
                } else {
                    config.setProperty(ME_KEYS.CNPJ_SOFTWARE_HOUSE, SAT_HOMOLOGACAO.getCnpj());
                }
            }
        } else {
            // In production, OUTRO or a homologation entry falls back to the OOBJ CNPJ.
            if (isCnpjProd(cnpjSelecionado)) {
                config.setProperty(ME_KEYS.CNPJ_SOFTWARE_HOUSE, cnpjSelecionado.getCnpj());
            } else {
                config.setProperty(ME_KEYS.CNPJ_SOFTWARE_HOUSE, OOBJ.getCnpj());
            }
            // Production stores no typed CNPJ, so the field is emptied.
            tfCnpjSoftwareHouseAlt.setText(null);
        }

        config.setProperty(ME_KEYS.CODIGO_ATIVACAO_SAT, tfCodigoAtivacao.getText());
        config.setProperty(MTP_KEYS.ARQUITETURA_AMBIENTE_X64, rbArquitetura64.isSelected());
        config.setProperty(MTP_KEYS.FUNCAO_ENVIAR_VENDA_COM_CONTEUDO_STRING,
            cbForcarConteudoString.isSelected());

        // para que os campos sejam funcionais deve garantir que fica apenas ou a string
        // selecionada ou a string digitada.
        configuraPropriedadesCnpjSoftwareHouse();

    }

    /**
     * Shows a message and returns false at the first failed check. The model and the activation
     * code are required. A typed CNPJ must be valid, and if nothing is typed the selected item must
     * carry a CNPJ.
     */
    @Override
    public boolean validar() {
        // Switching the architecture reloads the model list and clears the choice.
        if (choiceBoxModelo.getValue() == null) {
            // Checks run in this order, and only the first failure is reported.
            Mensagem.validacao(MaskFieldUtil.textEmptyField("Modelo do SAT"),
                    "Ops! Campo obrigatório não preenchido!");
            return false;
        }
        // SAT
        if (StringUtils.isBlank(tfCodigoAtivacao.getText())) {
            Mensagem.validacao(MaskFieldUtil.textEmptyField("Código de Ativação"),
                    "Ops! Campo obrigatório não preenchido!");
            return false;
        }

        // Validacao CNPJ 
        if (isNotBlank(tfCnpjSoftwareHouseAlt.getText())
                && !Numero.validarCNPJ(tfCnpjSoftwareHouseAlt.getText())) {
            // Typed text takes precedence over the list, so when text is present the selected item
            // is not checked at all.
            Mensagem.validacao("Digite um CNPJ válido", "Ops! CNPJ inválido!");
            return false;
        } else if (isBlank(tfCnpjSoftwareHouseAlt.getText())
                && isBlank(choiceBoxCnpjSoftwareHouse.getSelectionModel().getSelectedItem().getCnpj())) {
            // Both sources are blank: nothing is typed and the selected item carries no CNPJ.
            Mensagem.validacao("Selecione ou digite pelo menos um CNPJ da Software House",
                    "Ops! CNPJ inválido!");
            return false;
        }

        return true;
    }

    @Deprecated
    private boolean isIntegradorMfeInvalido() {
        // Only the MFE model needs these checks. They run in order, and the first failure returns
        // true after its message is shown.
        if (choiceBoxModelo.getValue() == DLL.MFE) {
            if (!garantirExistenciaDiretorio(tfDiretorioInputIntegrador,
                    "Informe um diretório válido para entrega de comandos ao Integrador", true)) {
                return true;
            }
            if (!garantirExistenciaDiretorio(tfDiretorioOutputIntegrador,
                    "Informe um diretório válido para recebimento de respostas de comandos ao Integrador",
                    true)) {
                return true;
            }
            if (isBlank(tfChaveAcessoValidador.getText())) {
                Mensagem.validacao("Informe a chave de acesso do validador",
                        "Ops! Campo obrigatório não preenchido!");
                return true;
            }
            if (isBlank(tfChaveRequisicao.getText())) {
                Mensagem.validacao("Informe a chave de requisição",
                        "Ops! Campo obrigatório não preenchido!");
                return true;
            }
            if (isBlank(tfCodigoEstabelecimento.getText())) {
                Mensagem.validacao("Informe o código do estabelecimento",
                        "Ops! Campo obrigatório não preenchido!");
                return true;
            }
            if (isPosInconsistente()) {
                return true;
            }
        }
        return false;
    }

    private boolean isPosInconsistente() {
        // Only dirty rows are checked. The first one with a non-blank inconsistency is selected
        // and scrolled into view; selecting it also fills the form through the selection listener.
        for (ObservablePOS observablePOS : tablePos.getItems().filtered(ObservablePOS::isDirty)) {
            String inconsistencia = observablePOS.inconsistencia();
            if (isNotBlank(inconsistencia)) {
                tablePos.getSelectionModel().select(observablePOS);
                tablePos.scrollTo(observablePOS);
                Mensagem.validacao(inconsistencia, "Ops! Campo obrigatório não preenchido!");
                return true;
            }
        }
        return false;
    }

    private void buttonSelecionarDiretorioInputIntegrador() {
        btnSelecionarDiretorioInputIntegrador
                .setOnAction(e -> directoryChooser(tfDiretorioInputIntegrador));
    }

    private void buttonSelecionarDiretorioOutputIntegrador() {
        btnSelecionarDiretorioOutputIntegrador
                .setOnAction(e -> directoryChooser(tfDiretorioOutputIntegrador));
    }

    private void choiceBoxModeloChangeListener() {
        choiceBoxModelo.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> {
                    // Called with false whatever model is chosen, so the integrator panel state
                    // does not depend on the selected model.
                    adicionarOuRemoverPane(vboxContainer, pnlParamsIntegrador, false);
                });
    }

    private Void removerPos(Integer index) {
        // Confirmation is asked before the index is checked, so a negative index still shows the
        // dialog but removes nothing.
        RESPOSTA response = Mensagem.confirmar("Deseja remover este dispositivo?");

        if (index >= 0 && response == RESPOSTA.YES) {
            // intValue forces the remove(int) overload, which removes by position rather than by
            // searching for an equal Integer element.
            dispositivosPos.remove(index.intValue());
            tablePos.refresh();
            // Clearing the form also clears the selection, so the next save adds a new device
            // instead of overwriting one.
            limparFormularioDispositivo();
        }
        return null;
    }

    private Void editarItemRegistro(Integer index) {
        // Leaves exactly one row in edit mode. The edit flag excludes that row from the duplicate
        // check when it is saved again.
        tablePos.getItems().forEach(o -> o.setEdicao(false));
        // Selecting the row fires the selection listener, which copies the row into the form.
        tablePos.getSelectionModel().select(index);
        tablePos.getSelectionModel().getSelectedItem().setEdicao(true);
        return null;
    }

    @Deprecated
    private String serializarDispositivosPOS() {
        // Only dirty rows are kept. Each contributes its toString, and the results are joined with
        // commas.
        String[] filtered = tablePos.getItems().stream().filter(ObservablePOS::isDirty)
                .map(ObservablePOS::toString).toArray(String[]::new);
        return String.join(",", filtered);
    }

    @Deprecated
    private ObservableList<ObservablePOS> desserializarDispositivosPOS(List<String> lista) {
        try {
            ObservableList<ObservablePOS> dispositivos = FXCollections.observableArrayList();
            for (String pipedString : lista) {
                ObservablePOS pos = ObservablePOS.fromString(pipedString);
                // Entries for which fromString returns null are skipped.
                if (pos != null) {
                    dispositivos.add(pos);
                }
            }
            return dispositivos;
        } catch (Exception ex) {
            LOG.error("Não foi possivel obter lista de dispositivos POS", ex);
            // Any exception discards all devices parsed so far and yields an empty list.
            return FXCollections.observableArrayList();
        }
    }

    // Botoes dispositivos POS 

    @FXML
    public void btnNovaRegraImpressaoActionPerformed(ActionEvent e) {
        // Creates a new device or updates the selected one, only when all three form fields are
        // filled.
        if (validarPreenchimentoDispositivoPos()) {
            criarDispositivoPos();
        }
        e.consume();
    }

    public boolean validarPreenchimentoDispositivoPos() {
        // Fields are checked in the order identification, description, serial; the first blank one
        // is reported.
        if (isBlank(tfIdentificacao.getText())) {
            Mensagem.validacao("Informe a Identificação", "Ops! Campo obrigatório não preenchido!");
            return false;
        }
        if (isBlank(tfDescricao.getText())) {
            Mensagem.validacao("Informe a Descrição", "Ops! Campo obrigatório não preenchido!");
            return false;
        }
        if (isBlank(tfSerial.getText())) {
            Mensagem.validacao("Informe o Serial", "Ops! Campo obrigatório não preenchido!");
            return false;
        }
        return true;
    }

    public void criarDispositivoPos() {
        // A selected row is updated in place; with no selection, a new device is created.
        ObservablePOS dispositivo = dispositivoSelecionado.get();
        boolean novo = false;
        if (dispositivo == null) {
            dispositivo = new ObservablePOS();
            novo = true;
        }
        // The fields are checked on a copy first, so a refused duplicate leaves the row as it was.
        ObservablePOS campos = new ObservablePOS();
        adicionarCamposDispositivoPos(campos);
        if (dispositivoJaExiste(campos)) {
            return;
        }
        adicionarCamposDispositivoPos(dispositivo);
        dispositivo.setEdicao(false);
        if (novo) {
            this.dispositivosPos.add(dispositivo);
        } else {
            // The selection is still intact here, because the form and selection are cleared only
            // afterwards, so the index points at the edited row.
            this.dispositivosPos.set(tablePos.getSelectionModel().getSelectedIndex(), dispositivo);
        }
        limparFormularioDispositivo();
    }

    private boolean dispositivoJaExiste(ObservablePOS dispositivo) {
        // Rows in edit mode are skipped, so a row being edited is not compared with itself.
        // Equality follows ObservablePOS.equals.
        boolean found = this.dispositivosPos.stream().anyMatch(d -> !d.isEdicao() && dispositivo.equals(d));
        if (found) {
            Mensagem.validacao("Já existe um dispositivo POS cadastrado com essas informações.", "Dispositivo POS já existe!");
        }
        return found;
    }

    public void adicionarCamposDispositivoPos(ObservablePOS dispositivo) {
        // A null device is ignored. Values are trimmed before they are stored.
        if (dispositivo != null) {
            dispositivo.setId(tfIdentificacao.getText().trim());
            dispositivo.setDescricao(tfDescricao.getText().trim());
            dispositivo.setSerial(tfSerial.getText().trim());
        }
    }

    public void preencherFormDispositivoPos(ObservablePOS dispositivo) {
        if (dispositivo != null) {
            tfIdentificacao.setText(dispositivo.getId());
            tfDescricao.setText(dispositivo.getDescricao());
            tfSerial.setText(dispositivo.getSerial());
        }
    }

    public void limparFormularioDispositivo() {
        tfIdentificacao.setText("");
        tfDescricao.setText("");
        tfSerial.setText("");
        // Clearing the selection sets dispositivoSelecionado to null through the binding, so the
        // next create adds a new device.
        tablePos.getSelectionModel().clearSelection();
    }

    @FXML
    public void btnLimparActionPerformed(ActionEvent e) {
        limparFormularioDispositivo();
        e.consume();
    }

}
