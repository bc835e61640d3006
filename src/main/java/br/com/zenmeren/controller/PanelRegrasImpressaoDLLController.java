/*
 * Edits print rules keyed by branch and series, where the printer is a typed name reached over a
 * communication type with an address or port, rather than a printer chosen from a list. Through
 * alternarEntreEnderecoEPorta, the communication-type box decides which of the address and port
 * boxes shows, both at startup and on each later change. criarRegraWrapper and
 * atualizarRegraImpressaoEspecificaNaTabela turn the form into a RegraWrapper, and
 * getDadosImpressao rebuilds stored rules into regras.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.controller.regras.impressao.AbstractPanelRegrasImpressaoCnpjESerieController;
import br.com.zenmeren.impressao.configuracao.TIPO_COMUNICACAO;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.RegraWrapper;
import br.com.zenmeren.util.observables.ObservableFilial;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class PanelRegrasImpressaoDLLController extends AbstractPanelRegrasImpressaoCnpjESerieController {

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

    /**
     * Built once per panel from TIPO_COMUNICACAO and reused as the choice box items.
     */
    private final ObservableList<String> cmbTiposComunicacao = FXCollections.observableArrayList(TIPO_COMUNICACAO.stringValues());

    public PanelRegrasImpressaoDLLController(final MainContext mainContext) {
        super(mainContext);
    }

    @Override
    public void configurarCamposEspecificosValoresDefault() {
        cbFiliais.setItems(mainContext.getFiliais());
        cbTipoComunicacao.setItems(cmbTiposComunicacao);
        cbTipoComunicacao.setValue(TIPO_COMUNICACAO.padrao().getNome());
        
        // Called directly so the layout matches the default type without waiting for the listener
        // to fire.
        alternarEntreEnderecoEPorta(tfEndereco, tfPorta, cbTipoComunicacao, hBoxRegra, vBoxEndereco, vBoxPorta);
    }

    @Override
    public void configurarListeners() {
        cbTipoComunicacao.valueProperty().addListener((observable, oldValue, newValue) ->
                alternarEntreEnderecoEPorta(tfEndereco, tfPorta, cbTipoComunicacao, hBoxRegra, vBoxEndereco, vBoxPorta));
    }

    @Override
    public RegraWrapper criarRegraWrapper() {
        // Serie and copies are parsed after trimming, so non-numeric text throws
        // NumberFormatException. The address comes from getEnderecoImpressora, which receives both
        // fields and the chosen type.
        return new RegraWrapper(cbFiliais.getValue(),
                Integer.parseInt(tfSerie.getText().trim()), cbTipo.getValue(),
                tfImpressora.getText(), cbTipoComunicacao.getValue(), getEnderecoImpressora(tfEndereco, tfPorta, cbTipoComunicacao),
                Integer.parseInt(tfCopias.getText().trim()));
    }

    @Override
    public void preencherFormRegraEspecifica(RegraWrapper regra) {
        super.preencherFormRegraEspecifica(regra);
        tfImpressora.setText(regra.getNomeImpressora());
        cbTipoComunicacao.setValue(regra.getTipoComunicacao());
        tfEndereco.setText(regra.getEndereco());
        tfPorta.setText(regra.getEndereco());
    }

    @Override
    public boolean validarPreenchimentoCamposEspecificosRegraImpressao() {
        // The helper returns true when a DLL field fails, so true here means the form is invalid
        // and the inherited checks are skipped.
        if (validarPreenchimentoCamposRegraImpressaoDll(tfImpressora, tfEndereco, tfPorta, cbTipoComunicacao)) {
            return false;
        }
        return super.validarPreenchimentoCamposEspecificosRegraImpressao();
    }

    @Override
    public void atualizarRegraImpressaoEspecificaNaTabela(RegraWrapper regra) {
        super.atualizarRegraImpressaoEspecificaNaTabela(regra);
        regra.setNomeImpressora(tfImpressora.getText());
        regra.setTipoComunicacao(cbTipoComunicacao.getValue());
        regra.setEndereco(getEnderecoImpressora(tfEndereco, tfPorta, cbTipoComunicacao));
    }

    @Override
    public void configurarMascarasNosCamposEspecificos() {
        super.configurarMascarasNosCamposEspecificos();
        // The port accepts only digits, at most TAMANHO_MAXIMO_PORTA of them, applied after the
        // parent's own setup.
        MaskFieldUtil.numericField(tfPorta);
        MaskFieldUtil.maxField(tfPorta, TAMANHO_MAXIMO_PORTA);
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
    public void salvarDadosImpressaoPropertiesEspecifica(String tipoImpressao, String suffix, RegraWrapper regra) {

    }

    @Override
    public void getDadosImpressao(String cnpj, int serie, String tipoImpressao, String suffix) {
        String nomeImpressora = getNomeImpressora(tipoImpressao, suffix);
        String tipoComunicacao = getTipoComunicacao(tipoImpressao, suffix);
        String endereco = getEndereco(tipoImpressao, suffix);
        int copias = getCopias(tipoImpressao, suffix);

        // A blank stored name means there is no rule for this type and suffix, so nothing is
        // added.
        if (StringUtils.isNotBlank(nomeImpressora)) {
            // "Personalizada " is 14 characters, so substring(14) keeps the rest, e.g.
            // "Personalizada Caixa" becomes "Caixa".
            if (nomeImpressora.startsWith("Personalizada ")) {
                nomeImpressora = nomeImpressora.substring(14);
            }
            // Unlike the printer-list panel, the name is kept as stored with no printer lookup, so
            // a rule is added whenever a name exists.
            ObservableFilial filial = new ObservableFilial(cnpj, cnpj, 0, null);
            regras.add(new RegraWrapper(filial, serie, tipoImpressao, nomeImpressora,
                    tipoComunicacao, endereco, copias));
        }
    }
}
