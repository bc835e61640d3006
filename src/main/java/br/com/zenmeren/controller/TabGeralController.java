/*
 * Backs the general settings tab: an installation name field, module check boxes bound two-way to
 * flags held in MainContext, and a table of the companies (filiais) kept in MainContext. On
 * initialize the name is read from the default preferences config, each filial's stored config
 * text is parsed to flag whether its certificate is local, and the table's lock, edit and trash
 * columns get button cells that call editarFilial or removerFilial with the row index. Adding and
 * editing both go through one company modal, built on first need and then reused. salvar copies
 * the field and check box states into the config, and validar only requires a non-blank name.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.enums.RESPOSTA;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.Modal;
import br.com.zenmeren.util.observables.ObservableFilial;
import br.com.zenmeren.util.ui.ButtonCell;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Properties;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("WeakerAccess")
public class TabGeralController implements TabConfig {

    private static final Logger LOG = Logger.getLogger(TabGeralController.class);

    @FXML
    protected TextField tfNomeInstalacao;
    @FXML
    protected Label lblNomeInstalacao;
    @FXML
    protected CheckBox cbEmissaoNFCe;
    @FXML
    protected CheckBox cbEmissaoNFe;
    @FXML
    protected CheckBox cbEmissaoSAT;
    @FXML
    protected CheckBox cbEmissaoCTe;
    @FXML
    protected CheckBox cbEmissaoMDFe;
    @FXML
    protected CheckBox cbEmissaoNFSe;
    @FXML
    protected CheckBox cbRecebimentoDFe;
    @FXML
    protected CheckBox cbArmazemNuvem;
    @FXML
    protected VBox vboxIdentificacao;
    @FXML
    protected VBox vboxModulo;
    @FXML
    protected VBox rootNode;

    @FXML
    protected TableView<ObservableFilial> tableEmpresas;
    @FXML
    protected TableColumn<ObservableFilial, Boolean> colCertificado;
    @FXML
    protected TableColumn<ObservableFilial, Void> colRemover;
    @FXML
    protected TableColumn<ObservableFilial, Void> colEditar;

    /**
     * Default preferences taken once in the constructor; it supplies the name field on initialize
     * and receives every value written by salvar.
     */
    private MTPConfig config;
    private MainContext mainContext;

    private static final String STYLE_BUTTON_INVISIBLE = "button-invisible";
    private static final String ACAO_MODAL_EDITAR = "editar";
    private static final String ACAO_MODAL_ADICIONAR = "adicionar";

    /**
     * Stays null unless injected; tryOpenModalEmpresa builds it on the first add or edit and
     * reuses it for all later ones.
     */
    @FXML
    private ModalEmpresaController modalEmpresaController;

    /**
     * With no no-arg constructor, the FXML loader must get this controller through a controller
     * factory or as a ready instance.
     */
    public TabGeralController(MainContext mainContext) {
        this.config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
        this.mainContext = mainContext;
    }

    @FXML
    public void initialize() {
        inicializarCampos();
    }

    private void inicializarCampos() {

        tfNomeInstalacao.setText(config.getString(MTPConfig.MTP_KEYS.ID_CLIENTE));

        // Two-way bindings mean a toggle changes the MainContext flag at once, not only on salvar,
        // so listeners on those flags react immediately.
        cbEmissaoNFe.selectedProperty().bindBidirectional(mainContext.getEmissaoNFE());
        cbEmissaoNFCe.selectedProperty().bindBidirectional(mainContext.getEmissaoNFCE());
        cbEmissaoSAT.selectedProperty().bindBidirectional(mainContext.getEmissaoSAT());
        cbEmissaoCTe.selectedProperty().bindBidirectional(mainContext.getEmissaoCTE());
        cbEmissaoMDFe.selectedProperty().bindBidirectional(mainContext.getEmissaoMDFE());
        cbEmissaoNFSe.selectedProperty().bindBidirectional(mainContext.getEmissaoNFSE());
        cbArmazemNuvem.selectedProperty().bindBidirectional(mainContext.getArmazenamentoAtivo());
        cbRecebimentoDFe.selectedProperty().bindBidirectional(mainContext.getRecebimentoAtivo());

        // Each filial's config value holds properties-format text; only its certificate type is
        // read here.
        for (ObservableFilial filial : mainContext.getFiliais()) {
            Properties configFilial = new Properties();
            try {
                configFilial.load(new StringReader(filial.getConfig().getValue()));
                String certificado = configFilial.getProperty(MTPConfig.MTP_KEYS.CERTIFICADO_TIPO.name());
                filial.setCertificadoLocal(isCertificadoLocal(certificado));
            } catch (IOException e) {
                // On failure the filial keeps its current certificadoLocal value and the loop goes
                // on with the next one.
                LOG.error(e.getMessage(), e);
                Mensagem.erro(String.format("Ocorreu um problema ao ler as configurações da empresa. " +
                        "Pode ser que o arquivo de configurações esteja corrompido. Verifique o arquivo '%s/preferencias-%s.properties'.",
                        mainContext.getPrefUtil().getDataDir().getAbsolutePath(), filial.getCnpj()));
            }
        }

        // Coluna do cadeado: indica certificado local e abre a edição
        colCertificado.setCellFactory(ButtonCell.build(STYLE_BUTTON_INVISIBLE,
                (icone, valor) -> {
                    // Every row gets the same lock icon; only its fill changes.
                    icone.setIcon(FontAwesomeIcon.LOCK);
                    // valor is the cell's Boolean value: blue when true, gray otherwise.
                    icone.setFill(Paint.valueOf(valor ? "#3498DB" : "gray"));
                    return icone;
                },
                this::editarFilial));
        // Coluna da engrenagem edição
        colEditar.setCellFactory(ButtonCell.buildEdit(STYLE_BUTTON_INVISIBLE, this::editarFilial));
        // Coluna da lixeira remoção
        colRemover.setCellFactory(ButtonCell.buildTrash(STYLE_BUTTON_INVISIBLE, this::removerFilial));

        // The table shows the MainContext list itself, so the adds and removes done by
        // btnNovaEmpresaActionPerformed and removerFilial appear without reloading.
        tableEmpresas.setPlaceholder(new Label("Não há empresa configurada. Clique no botão \"Nova Empresa\" para configurar."));
        tableEmpresas.setItems(mainContext.getFiliais());
    }

    /**
     * A blank type gives false, a type equal ignoring case to the NUVEM keystore type gives false,
     * and any other non-blank text gives true.
     */
    private boolean isCertificadoLocal(String certificado) {
        return StringUtils.isNotBlank(certificado) &&
                !StringUtils.equalsAnyIgnoreCase(TipoCertificado.NUVEM
                        .getKeystoreType(), certificado);
    }

    /**
     * The index is the row's position in getFiliais. The modal's return value is ignored here, and
     * refresh redraws the rows so changes made to that filial show. Returns null only to fit the
     * callback type ButtonCell takes.
     */
    private Object editarFilial(Integer index) {
        tryOpenModalEmpresa(mainContext.getFiliais().get(index), ACAO_MODAL_EDITAR);
        tableEmpresas.refresh();
        return null;
    }

    /**
     * Runs only after a YES on the confirmation; any other answer leaves the list and files
     * untouched.
     */
    private Object removerFilial(Integer index) {
        RESPOSTA response = Mensagem.confirmar("Deseja realmente remover essa Filial?");
        if (response == RESPOSTA.YES) {
            ObservableFilial filial = mainContext.getFiliais().get(index);
            mainContext.getFiliais().remove(filial);

            try {
                String cnpj = filial.getCnpj();

                // If deleteConfig throws, removerDamesCustom is skipped, and the filial stays out
                // of the list even though its files were not deleted.
                MTPConfig.deleteConfig(cnpj);
                MTPConfig.removerDamesCustom(cnpj);
            } catch (IOException exception) {
                LOG.error(exception.getMessage(), exception);
                Mensagem.erro("Não foi possível apagar o arquivo de configuração da filial: " +
                        filial.getCnpjWithMask(), "Falha ao Excluir Empresa");
            }

            // Clears the selection so no row stays selected after the list shrinks.
            tableEmpresas.getSelectionModel().clearSelection();
        }

        return null;
    }

    @FXML
    public void handleLimpar(ActionEvent event) {
        // After clearing, validar rejects saving until a name is typed again; consume stops the
        // event from propagating further.
        tfNomeInstalacao.setText("");
        event.consume();
    }

    @FXML
    public void btnNovaEmpresaActionPerformed(ActionEvent event) {
        // Opens the modal with no filial in add mode; a null result, such as after a failed load,
        // adds nothing.
        ObservableFilial novaFilial = tryOpenModalEmpresa(null, ACAO_MODAL_ADICIONAR);
        if (novaFilial != null) {
            mainContext.getFiliais().add(novaFilial);
        }
    }

    private ObservableFilial tryOpenModalEmpresa(ObservableFilial filial, String acao) {
        if (modalEmpresaController == null) {
            try {
                URL pathFxml = getClass().getResource("/br/com/zenmeren/view/ModalEmpresa.fxml");
                // The callback hands the modal's stage to its controller before returning it, so
                // show can use that stage.
                modalEmpresaController = Modal.createModal("Configurar Empresa", mainContext, pathFxml, (stage, controller) -> {
                    controller.setStage(stage);
                    return controller;
                });
            } catch (IOException ex) {
                LOG.error("Falha ao abrir modal de empresas.", ex);
                Mensagem.erro("Ocorreu uma falha ao abrir a tela de configuração de empresas. Verifique a instalação.");
                // The field stays null, so the next call tries to load the modal again.
                return null;
            }
        }

        return modalEmpresaController.show(filial, acao);
    }

    @Override
    public void salvar() {
        config.setProperty(MTPConfig.MTP_KEYS.ID_CLIENTE, tfNomeInstalacao.getText());
        config.setProperty(MTPConfig.MTP_KEYS.MODULO_ATIVO_EMISSAO_NFE, String.valueOf(cbEmissaoNFe.isSelected()));
        boolean emissaoNFCeAtiva = cbEmissaoNFCe.isSelected();
        config.setProperty(MTPConfig.MTP_KEYS.MODULO_ATIVO_EMISSAO_NFCE, String.valueOf(emissaoNFCeAtiva));
        // The SAT flag is stored under the ME_KEYS set, not MTP_KEYS like the other modules.
        config.setProperty(MEConfig.ME_KEYS.HABILITAR_INTEGRACAO_SAT, String.valueOf(cbEmissaoSAT.isSelected()));

        // NFCe on sets the queue values to 1000, 10000 and 7200; NFCe off passes null for all
        // three.
        otimizarParaNFCe(emissaoNFCeAtiva);

        config.setProperty(MTPConfig.MTP_KEYS.MODULO_ATIVO_EMISSAO_CTE, String.valueOf(cbEmissaoCTe.isSelected()));
        config.setProperty(MTPConfig.MTP_KEYS.MODULO_ATIVO_EMISSAO_MDFE, String.valueOf(cbEmissaoMDFe.isSelected()));
        config.setProperty(MTPConfig.MTP_KEYS.MODULO_ATIVO_EMISSAO_NFSE, String.valueOf(cbEmissaoNFSe.isSelected()));
        config.setProperty(MTPConfig.MTP_KEYS.MODULO_ATIVO_RECEBIMENTO, String.valueOf(cbRecebimentoDFe.isSelected()));
        // The cloud storage box is saved under the IMPORTACAO_FAZER_IMPORTACAO key.
        config.setProperty(MTPConfig.MTP_KEYS.IMPORTACAO_FAZER_IMPORTACAO, String.valueOf(cbArmazemNuvem.isSelected()));
    }

    private void otimizarParaNFCe(boolean otimizar) {
        if (otimizar) {
            config.setProperty(MTPConfig.MTP_KEYS.FILA_HTTP_DELAY_IF_EMPTY, 1000);
            config.setProperty(MTPConfig.MTP_KEYS.FILA_HTTP_DELAY_IF_EMPTY_IDLE, 10000);
            config.setProperty(MTPConfig.MTP_KEYS.FILA_HTTP_IDLE_TRIGGER_SEG, 7200);
        } else {
            config.setProperty(MTPConfig.MTP_KEYS.FILA_HTTP_DELAY_IF_EMPTY, null);
            config.setProperty(MTPConfig.MTP_KEYS.FILA_HTTP_DELAY_IF_EMPTY_IDLE, null);
            config.setProperty(MTPConfig.MTP_KEYS.FILA_HTTP_IDLE_TRIGGER_SEG, null);
        }
    }

    @Override
    public boolean validar() {
        // isBlank treats null, empty and whitespace-only text alike, so a name of only spaces
        // fails.
        if (StringUtils.isBlank(tfNomeInstalacao.getText())) {
            Mensagem.validacao(MaskFieldUtil.textEmptyField("Nome da Instalação"), "Ops! Campo obrigatório não preenchido!");
            return false;
        }
        return true;
    }
}
