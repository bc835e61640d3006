/*
 * Edits print rules keyed by an obsCont text instead of branch and series, with the printer given
 * by name, communication type and address or port. It fills the hooks of
 * AbstractPanelRegrasImpressaoObsContController and keeps the address and port boxes in step with
 * the communication type through alternarEntreEnderecoEPorta. The form becomes RegraObsContWrapper
 * values, and getDadosImpressao rebuilds stored rules into regras.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.controller.regras.impressao.AbstractPanelRegrasImpressaoObsContController;
import br.com.zenmeren.impressao.configuracao.TIPO_COMUNICACAO;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.RegraObsContWrapper;
import br.com.zenmeren.util.RegraWrapper;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class PanelRegrasImpressaoDllObsContController extends AbstractPanelRegrasImpressaoObsContController {

    @FXML
    protected TextField tfImpressora;
    @FXML
    protected TextField tfEndereco;
    @FXML
    protected TextField tfPorta;
    @FXML
    protected VBox vBoxEndereco;
    @FXML
    protected VBox vBoxPorta;
    @FXML
    protected HBox hBoxRegra;
    @FXML
    protected ChoiceBox<String> cbTipoComunicacao;

    private final ObservableList<String> cmbTiposComunicacao = FXCollections.observableArrayList(TIPO_COMUNICACAO.stringValues());

    public PanelRegrasImpressaoDllObsContController(MainContext mainContext) {
        super(mainContext);
    }

    @Override
    public void configurarCamposEspecificosValoresDefault() {
        // No branch list is loaded here, since RegraObsContWrapper is built without a branch.
        cbTipoComunicacao.setItems(cmbTiposComunicacao);
        cbTipoComunicacao.setValue(TIPO_COMUNICACAO.padrao().getNome());

        // Called directly so the layout matches the default type before any change fires the
        // listener added in configurarListeners.
        alternarEntreEnderecoEPorta(tfEndereco, tfPorta, cbTipoComunicacao, hBoxRegra, vBoxEndereco, vBoxPorta);
    }

    @Override
    public void configurarMascarasNosCampos() {
        // This override does not call super. The port field takes digits only, capped at
        // TAMANHO_MAXIMO_PORTA.
        MaskFieldUtil.numericField(tfPorta);
        MaskFieldUtil.maxField(tfPorta, TAMANHO_MAXIMO_PORTA);
    }

    @Override
    public void configurarListeners() {
        cbTipoComunicacao.valueProperty().addListener((observable, oldValue, newValue) ->
                alternarEntreEnderecoEPorta(tfEndereco, tfPorta, cbTipoComunicacao, hBoxRegra, vBoxEndereco, vBoxPorta));
    }

    @Override
    public void preencherFormRegraEspecifica(RegraObsContWrapper regra) {
        super.preencherFormRegraEspecifica(regra);
        tfImpressora.setText(regra.getNomeImpressora());
        cbTipoComunicacao.setValue(regra.getTipoComunicacao());
        tfEndereco.setText(regra.getEndereco());
        tfPorta.setText(regra.getEndereco());
    }

    @Override
    public void limparFormularioRegraEspecifica() {
        super.limparFormularioRegraEspecifica();
        tfImpressora.setText("");
        cbTipoComunicacao.setValue(null);
        tfEndereco.setText("");
        tfPorta.setText("");
    }

    @Override
    public RegraObsContWrapper criarRegraWrapper() {
        // The obsCont text is trimmed before it goes into the rule. Copies are parsed after
        // trimming, so non-numeric text throws NumberFormatException.
        return new RegraObsContWrapper(
                cbTipo.getValue(), tfImpressora.getText(),
                cbTipoComunicacao.getValue(), getEnderecoImpressora(tfEndereco, tfPorta, cbTipoComunicacao),
                Integer.parseInt(tfCopias.getText().trim()), tfObsCont.getText().trim());
    }

    @Override
    public void atualizarRegraImpressaoEspecificaNaTabela(RegraObsContWrapper regra) {
        super.atualizarRegraImpressaoEspecificaNaTabela(regra);
        regra.setNomeImpressora(tfImpressora.getText());
        regra.setTipoComunicacao(cbTipoComunicacao.getValue());
        regra.setEndereco(getEnderecoImpressora(tfEndereco, tfPorta, cbTipoComunicacao));
    }

    @Override
    public void salvarDadosImpressaoPropertiesEspecifica(String tipoImpressao, String suffix, RegraWrapper regra) {

    }

    @Override
    public boolean validarPreenchimentoCamposEspecificosRegraImpressao() {
        // True from the helper means a DLL field failed, so the method returns false without
        // running the inherited checks.
        if(validarPreenchimentoCamposRegraImpressaoDll(tfImpressora, tfEndereco, tfPorta, cbTipoComunicacao)){
            return false;
        }
        return super.validarPreenchimentoCamposEspecificosRegraImpressao();
    }

    @Override
    public void getDadosImpressao(String obsCont, String tipoImpressao, String suffix) {
        String nomeImpressora = getNomeImpressora(tipoImpressao, suffix);
        String tipoComunicacao = getTipoComunicacao(tipoImpressao, suffix);
        String endereco = getEndereco(tipoImpressao, suffix);
        int copias = getCopias(tipoImpressao, suffix);

        // A blank name means no rule is stored for this type and suffix. Otherwise the
        // 14-character "Personalizada " prefix is removed and a rule keyed by the given obsCont is
        // added.
        if (StringUtils.isNotBlank(nomeImpressora)) {
            if (nomeImpressora.startsWith("Personalizada ")) {
                nomeImpressora = nomeImpressora.substring(14);
            }
            regras.add(new RegraObsContWrapper(tipoImpressao, nomeImpressora, tipoComunicacao, endereco, copias, obsCont));
        }
    }
}
