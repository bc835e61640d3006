/*
 * Lets the user attach custom Jasper report files to each of five document models for a company: a
 * main report for every model and a sub-report for every model except NFSE. initialize fills
 * mapHolderDocumentos, which ties each model to its panes, checkbox, path fields and chosen temp
 * files, and every later step looks models up in it. The emission flags from MainContext and the
 * checkboxes decide which panes appear. Picking a file copies it into a temp file held by the
 * model's holder. salvarDocumentos hands those files to PerifericoConfigImpressao under the CNPJ,
 * inicializarDocumentos reads the stored files back into the fields, and validar checks that every
 * ticked, enabled model names a file.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.impressao.DocumentoAuxiliar;
import br.com.zenmeren.me.impressao.PerifericoConfigImpressao;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.HolderDocumentosAuxiliares;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.ModelosAtivos;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TabEmpresaDocumentoAuxiliarController extends ModalEmpresaController implements ModelosAtivos {

    private static final Logger LOG = Logger.getLogger(TabEmpresaDocumentoAuxiliarController.class);

    private static final String EXTENSAO_JASPER = ".jasper";
    private static final String ARQUIVO_JASPER = "Arquivo Jasper";

    @FXML private CheckBox chDanfeAuxiliar;
    @FXML private CheckBox chDanfceAuxiliar;
    @FXML private CheckBox chDacteAuxiliar;
    @FXML private CheckBox chDamdfeAuxiliar;
    @FXML private CheckBox chDanfseAuxiliar;
    @FXML private TextField txtPathDanfeAuxiliar;
    @FXML private TextField txtPathSubdanfeAuxiliar;
    @FXML private TextField txtPathDanfceAuxiliar;
    @FXML private TextField txtPathSubdanfceAuxiliar;
    @FXML private TextField txtPathDacteAuxiliar;
    @FXML private TextField txtPathSubdacteAuxiliar;
    @FXML private TextField txtPathDamdfeAuxiliar;
    @FXML private TextField txtPathSubdamdfeAuxiliar;
    @FXML private TextField txtPathDanfseAuxiliar;

    @FXML private VBox vBoxDANFE;
    @FXML private VBox vBoxConfigurarDANFE;
    @FXML private VBox vBoxDANFCE;
    @FXML private VBox vBoxConfigurarDANFCE;
    @FXML private VBox vBoxDACTE;
    @FXML private VBox vBoxConfigurarDACTE;
    @FXML private VBox vBoxDAMDFE;
    @FXML private VBox vBoxConfigurarDAMDFE;
    @FXML private VBox vBoxDANFSE;
    @FXML private VBox vBoxConfigurarDANFSE;

    @FXML FlowPane flowPaneDocumentoAuxiliarGeral;

    /**
     * One holder per model, filled once in initialize. The loops below expect an entry for every
     * model that getModelosDisponiveis returns; for a model without one, get yields null and the
     * calls on it fail.
     */
    private final Map<MODELO_ME, HolderDocumentosAuxiliares> mapHolderDocumentos = new HashMap<>();

    /**
     * Shared print configuration singleton that stores, looks up and checks the per-CNPJ report
     * files.
     */
    private PerifericoConfigImpressao configImpressao = PerifericoConfigImpressao.getInstance();

    private MainContext mainContext;

    public TabEmpresaDocumentoAuxiliarController(MainContext mainContext) {
        super(mainContext);
        this.mainContext = mainContext;
    }

    @Override
    @FXML
    public void initialize() {
        // The map must be built first, because both following steps fetch holders from it.
        initMapHolderDocumentos();
        inicializarVisibilidadeDosDocumentos();
        inicializarEventosPersonalizados();
    }

    private void initMapHolderDocumentos() {
        mapHolderDocumentos.put(MODELO_ME.NFE,   new HolderDocumentosAuxiliares(vBoxDANFE, vBoxConfigurarDANFE, chDanfeAuxiliar, txtPathDanfeAuxiliar, txtPathSubdanfeAuxiliar, DocumentoAuxiliar.JASPER_DAME_OLD));
        mapHolderDocumentos.put(MODELO_ME.NFCE,  new HolderDocumentosAuxiliares(vBoxDANFCE, vBoxConfigurarDANFCE, chDanfceAuxiliar, txtPathDanfceAuxiliar, txtPathSubdanfceAuxiliar, DocumentoAuxiliar.JASPER_DANFCE));
        // NFSE has no sub-report field, so its holder gets null for that path;
        // validarPreenchimentoDocumentos treats a null field as blank.
        mapHolderDocumentos.put(MODELO_ME.NFSE,  new HolderDocumentosAuxiliares(vBoxDANFSE, vBoxConfigurarDANFSE, chDanfseAuxiliar, txtPathDanfseAuxiliar, null, DocumentoAuxiliar.JASPER_DANFSE));
        mapHolderDocumentos.put(MODELO_ME.CTE,   new HolderDocumentosAuxiliares(vBoxDACTE, vBoxConfigurarDACTE, chDacteAuxiliar, txtPathDacteAuxiliar, txtPathSubdacteAuxiliar, DocumentoAuxiliar.JASPER_DACTE));
        mapHolderDocumentos.put(MODELO_ME.MDFE,  new HolderDocumentosAuxiliares(vBoxDAMDFE, vBoxConfigurarDAMDFE, chDamdfeAuxiliar, txtPathDamdfeAuxiliar, txtPathSubdamdfeAuxiliar, DocumentoAuxiliar.JASPER_DAMDFE));
    }

    private void inicializarEventosPersonalizados() {
        for(MODELO_ME modelo: getModelosDisponiveis())
            eventosPersonalizados(modelo, mapHolderDocumentos.get(modelo));
    }

    /**
     * Wires two listeners for one model. When the model's emission flag changes, its document box
     * is added to or removed from the general pane, and the full pass that follows then re-places
     * the panes of every model: each document box by its emission flag and each configuration box
     * by its checkbox. Ticking or unticking the checkbox shows the configuration box only while
     * emission is also on.
     */
    private void eventosPersonalizados(MODELO_ME modelo, HolderDocumentosAuxiliares holderDocumentos) {
        final BooleanProperty emissaoProperty = mainContext.getEmissaoFromModelo(modelo);
        emissaoProperty.addListener((observable, oldValue, newValue) -> {
            FieldsUtil.adicionarOuRemoverPane(flowPaneDocumentoAuxiliarGeral, holderDocumentos.getvBoxDocumento(), emissaoProperty.getValue()  && holderDocumentos.getCheckBox().isSelected());
            inicializarVisibilidadeDosDocumentos();
        });
        holderDocumentos.getCheckBox().selectedProperty().addListener((observable, oldValue, newValue) -> {
            FieldsUtil.adicionarOuRemoverPane(holderDocumentos.getvBoxDocumento(), holderDocumentos.getvBoxConfiguracao(), emissaoProperty.getValue() && holderDocumentos.getCheckBox().isSelected());
        });
    }

    private void inicializarVisibilidadeDosDocumentos() {
        for(MODELO_ME modelo: getModelosDisponiveis())
            visibilidadeDocumentoPersonalizado(modelo, mapHolderDocumentos.get(modelo));
    }

    /**
     * Used at start and after any emission change. For example, with emission off and the checkbox
     * ticked, the document box leaves the flow pane while its configuration box stays inside the
     * document box.
     */
    private void visibilidadeDocumentoPersonalizado(MODELO_ME modelo, HolderDocumentosAuxiliares holderDocumentos) {
        if(mainContext.getEmissaoFromModelo(modelo).getValue())
            FieldsUtil.adicionarPane(flowPaneDocumentoAuxiliarGeral, holderDocumentos.getvBoxDocumento());
        else
            FieldsUtil.removerPane(flowPaneDocumentoAuxiliarGeral, holderDocumentos.getvBoxDocumento());

        if(holderDocumentos.getCheckBox().isSelected())
            FieldsUtil.adicionarPane(holderDocumentos.getvBoxDocumento(), holderDocumentos.getvBoxConfiguracao());
        else
            FieldsUtil.removerPane(holderDocumentos.getvBoxDocumento(), holderDocumentos.getvBoxConfiguracao());
    }

    @FXML
    public void btnSelecionarPathDanfeActionPerformed() {
        // Each button handler passes its model, target field, chooser title, temp-file prefix and
        // whether the file is the main report (true) or the sub-report (false).
        selecionarPathDocumento(MODELO_ME.NFE, txtPathDanfeAuxiliar, "Modelo de DANFE", "danfe", true);
    }

    @FXML
    public void btnSelecionarPathSubdanfeActionPerformed() {
        selecionarPathDocumento(MODELO_ME.NFE, txtPathSubdanfeAuxiliar, "Submodelo de DANFE", "subdanfe", false);
    }

    @FXML
    public void btnSelecionarPathDanfceActionPerformed() {
        selecionarPathDocumento(MODELO_ME.NFCE, txtPathDanfceAuxiliar, "Modelo de DANFCE", "danfce", true);
    }

    @FXML
    public void btnSelecionarPathSubdanfceActionPerformed() {
        selecionarPathDocumento(MODELO_ME.NFCE, txtPathSubdanfceAuxiliar, "Submodelo de DANFCE", "subdanfce", false);
    }

    @FXML
    public void btnSelecionarPathDacteActionPerformed() {
        selecionarPathDocumento(MODELO_ME.CTE, txtPathDacteAuxiliar, "Modelo de DACTE", "dacte", true);
    }

    @FXML
    public void btnSelecionarPathSubdacteActionPerformed() {
        selecionarPathDocumento(MODELO_ME.CTE, txtPathSubdacteAuxiliar, "Submodelo de DACTE", "subdacte", false);
    }

    @FXML
    public void btnSelecionarPathDamdfeActionPerformed() {
        selecionarPathDocumento(MODELO_ME.MDFE, txtPathDamdfeAuxiliar, "Modelo de DAMDFE", "damdfe", true);
    }

    @FXML
    public void btnSelecionarPathSubdamdfeActionPerformed() {
        selecionarPathDocumento(MODELO_ME.MDFE, txtPathSubdamdfeAuxiliar, "Submodelo de DAMDFE", "subdamdfe", false);
    }

    @FXML
    public void btnSelecionarPathDanfseActionPerformed() {
        selecionarPathDocumento(MODELO_ME.NFSE, txtPathDanfseAuxiliar, "Modelo de DANFSE", "danfse", true);
    }

    /**
     * Opens a chooser limited to *.jasper that writes the choice into the path field. It then
     * copies the file named by that field into a new temp file, such as one named danfe….jasper,
     * and records that temp file in the model's holder as main or sub report. If creating or
     * copying the file throws IOException, the error is only logged and the holder keeps its
     * earlier file, because the setter runs after the copy.
     */
    private void selecionarPathDocumento(MODELO_ME modelo, TextField path, String title, String prefix, boolean isDame) {
        FieldsUtil.fileChooser(getStage(), path, title,  ARQUIVO_JASPER, "*" + EXTENSAO_JASPER);

        final File documento = new File(path.getText());
        try {
            // Copia o arquivo escolhido para um temporario, persistido somente ao salvar
            final File tmpDocumento = File.createTempFile(prefix, EXTENSAO_JASPER);
            // One that is never stored, e.g. when the copy fails, goes when the program ends.
            tmpDocumento.deleteOnExit();
            Arquivo.copiarArquivoBinario(documento, tmpDocumento);
            if(isDame)
                mapHolderDocumentos.get(modelo).setDame(tmpDocumento);
            else
                mapHolderDocumentos.get(modelo).setSubdame(tmpDocumento);
        } catch (IOException e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    /**
     * Called with the company's CNPJ when saving; models are processed in the order
     * getModelosDisponiveis returns.
     */
    void salvarDocumentos(UCpfCnpj cnpj) {
        for(MODELO_ME modelo: getModelosDisponiveis())
            salvarDocumento(modelo, cnpj);
    }

    /**
     * For a ticked model, each temp file picked since the last save is stored for the CNPJ, then
     * deleted and cleared from the holder so that a later save does not store it again. If the
     * delete fails, the holder keeps the file and the next save stores it once more. For an
     * unticked model, any stored main report (true) and sub-report (false) for the CNPJ is
     * deleted, and the result of delete is ignored.
     */
    private void salvarDocumento(MODELO_ME modelo, UCpfCnpj cnpj) {
        final HolderDocumentosAuxiliares holderDocumentos = mapHolderDocumentos.get(modelo);
        if(holderDocumentos.getCheckBox().isSelected()) {
            final File dame = holderDocumentos.getDame();
            if (dame != null) {
                configImpressao.setDameFromModelo(cnpj, dame, modelo);
                if(dame.delete())
                    holderDocumentos.setDame(null);
                else
                    LOG.warn("Nao foi possível deletar o " + modelo.getNomeDame());
            }
            final File subdame = holderDocumentos.getSubdame();
            if(subdame != null) {
                configImpressao.setSubdameFromModelo(cnpj, subdame, modelo);
                if(subdame.delete())
                    holderDocumentos.setSubdame(null);
                else
                    LOG.warn("Nao foi possível deletar o SUB" + modelo.getNomeDame());
            }
        } else {
            File dameFromModelo = configImpressao.getDameFromModelo(cnpj, modelo, true);
            if(dameFromModelo != null)
                dameFromModelo.delete();
            File subdameFromModelo = configImpressao.getDameFromModelo(cnpj, modelo, false);
            if(subdameFromModelo != null)
                subdameFromModelo.delete();
        }
    }

    void inicializarDocumentos(UCpfCnpj cnpj) {
        for(MODELO_ME modelo: getModelosDisponiveis())
            inicializarDocumento(modelo, cnpj, mapHolderDocumentos.get(modelo));
    }

    /**
     * Reads the stored main report and sub-report for the CNPJ. When neither exists there is
     * nothing to show, and the fields stay as they are.
     */
    private void inicializarDocumento(MODELO_ME modelo, UCpfCnpj cnpj, HolderDocumentosAuxiliares holderDocumentos) {
        final File dame = configImpressao.getDameFromModelo(cnpj, modelo, true);
        final File subdame = configImpressao.getDameFromModelo(cnpj, modelo, false);
        if(dame == null && subdame == null)
            return;

        DocumentoAuxiliar documentoAuxiliar = holderDocumentos.getDocumentoAuxiliar();

        // A stored file counts as custom only when configImpressao judges it customized under the
        // document's custom name prefix.
        boolean isDameCustom = validarDocumentoCustom(cnpj, documentoAuxiliar.getNomeDameCustom(), dame);
        boolean isSubdameCustom = validarDocumentoCustom(cnpj, documentoAuxiliar.getNomeSubdameCustom(), subdame);

        obterPathJasperCustomizado(dame, subdame, isDameCustom, isSubdameCustom, holderDocumentos);
    }

    private boolean validarDocumentoCustom(UCpfCnpj cnpj, String prefixName, File dame) {
        // A null prefix means the document has no custom name, so the result is false without
        // asking configImpressao.
        return prefixName != null && configImpressao.isDameCustomizado(prefixName, cnpj, dame);
    }

    /**
     * When either file is custom, the checkbox is ticked, which also fires its listener to show
     * the configuration box. Only the absolute paths of the custom files are written into their
     * fields.
     */
    private void obterPathJasperCustomizado(File dame, File subdame, boolean isDameCustom, boolean isSubdameCustom, HolderDocumentosAuxiliares holderDocumentos) {
        if (isDameCustom || isSubdameCustom) {
            holderDocumentos.getCheckBox().setSelected(true);
            if (isDameCustom)
                holderDocumentos.getPathDame().setText(dame.getAbsolutePath());
            if (isSubdameCustom)
                holderDocumentos.getPathSubdame().setText(subdame.getAbsolutePath());
        }
    }

    void limparCampos() {
        // Unticks every checkbox and empties every path field; NFSE contributes no sub-report
        // field.
        limparCampos(
                chDanfeAuxiliar, txtPathDanfeAuxiliar, txtPathSubdanfeAuxiliar,
                chDanfceAuxiliar, txtPathDanfceAuxiliar, txtPathSubdanfceAuxiliar,
                chDacteAuxiliar, txtPathDacteAuxiliar, txtPathSubdacteAuxiliar,
                chDamdfeAuxiliar, txtPathDamdfeAuxiliar, txtPathSubdamdfeAuxiliar,
                chDanfseAuxiliar, txtPathDanfseAuxiliar
        );
    }

    /**
     * Arguments that are neither CheckBox nor TextField are skipped.
     */
    private void limparCampos(Object... objects) {
        for(Object object: objects) {
            if(object instanceof CheckBox)
                ((CheckBox) object).setSelected(false);
            else if(object instanceof TextField) {
                ((TextField) object).setText("");
            }
        }
    }

    /**
     * Stops at the first model that fails, so each call shows at most one validation message.
     */
    public boolean validar() {
        for(MODELO_ME modelo: getModelosDisponiveis())
            if(!validarPreenchimentoDocumentos(modelo, mapHolderDocumentos.get(modelo)))
                return false;
        return true;
    }

    /**
     * A model whose emission is off passes. An enabled model fails only when its checkbox is
     * ticked and both fields are blank. For example, NFE ticked with a DANFE path of "  " and an
     * empty sub path gives the message and false, while one filled path is enough to pass.
     */
    private boolean validarPreenchimentoDocumentos(MODELO_ME modelo, HolderDocumentosAuxiliares holderDocumentos) {
        if(!mainContext.getEmissaoFromModelo(modelo).getValue()) {
            LOG.debug(modelo.getDescricao() + " não habilitado. Sem validação.");
            return true;
        }

        boolean result = true;
        TextField pathDame = holderDocumentos.getPathDame();
        TextField pathSubdame = holderDocumentos.getPathSubdame();
        final boolean pathDameIsBlank = pathDame == null || StringUtils.isBlank(pathDame.getText());
        final boolean pathSubdameIsBlank = pathSubdame == null || StringUtils.isBlank(pathSubdame.getText());
        if (holderDocumentos.getCheckBox().isSelected() && pathDameIsBlank && pathSubdameIsBlank) {
            Mensagem.validacao("Informe o arquivo do " + modelo.getNomeDame() + " e/ou SUB" + modelo.getNomeDame());
            result = false;
        }
        return result;
    }

    @Override
    public MODELO_ME[] getModelosDisponiveis() {
        // Returns a new array on each call. Its order sets the order of every loop in this class,
        // and each entry needs a holder in mapHolderDocumentos.
        return new MODELO_ME[] {MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.NFSE, MODELO_ME.CTE, MODELO_ME.MDFE};
    }
}
