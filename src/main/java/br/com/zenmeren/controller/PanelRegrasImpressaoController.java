/*
 * Edits print rules keyed by branch and series, where each rule names an installed printer, a tray
 * and a paper type. It fills the hooks that AbstractPanelRegrasImpressaoCnpjESerieController
 * calls: the defaults hook loads the choice boxes, criarRegraWrapper and
 * atualizarRegraImpressaoEspecificaNaTabela copy the form into a RegraWrapper, and
 * getDadosImpressao rebuilds stored rules into regras.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.controller.regras.impressao.AbstractPanelRegrasImpressaoCnpjESerieController;
import br.com.zenmeren.util.ImpressoraWrapper;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.RegraWrapper;
import br.com.zenmeren.util.observables.ObservableFilial;

import gov.sefaz.util.Impressora;
import gov.sefaz.util.TIPO_PAPEL;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;

public class PanelRegrasImpressaoController extends AbstractPanelRegrasImpressaoCnpjESerieController {

    @FXML
    protected ChoiceBox<ImpressoraWrapper> cbImpressoras;
    @FXML
    protected ChoiceBox<String> cbBandejas;
    @FXML
    protected ChoiceBox<String> cbPapel;

    public PanelRegrasImpressaoController(MainContext mainContext) {
        super(mainContext);
    }

    @Override
    public void configurarCamposEspecificosValoresDefault() {
        cbFiliais.setItems(mainContext.getFiliais());
        cbBandejas.setItems(FXCollections.observableList(ImpressoraWrapper.getBandejas()));
        // Selects the first tray from a second list fetched from getBandejas; if that list is
        // empty, get(0) throws.
        cbBandejas.setValue(FXCollections.observableList(ImpressoraWrapper.getBandejas()).get(0));
        cbPapel.setItems(FXCollections.observableArrayList(TIPO_PAPEL.stringValues()));
        cbPapel.setValue(TIPO_PAPEL.padrao().getNome());
        cbImpressoras.setItems(FXCollections.observableArrayList(ImpressoraWrapper.getImpressoras()));
    }

    @Override
    public void configurarListeners() {

    }

    @Override
    public RegraWrapper criarRegraWrapper() {
        // The printer name stored is the wrapper's toString. Serie and copies are parsed after
        // trimming, so non-numeric text throws NumberFormatException, and an empty printer
        // selection throws on toString.
        return new RegraWrapper(cbFiliais.getValue(),
                Integer.parseInt(tfSerie.getText().trim()), cbImpressoras.getValue(),
                cbImpressoras.getValue().toString(),
                cbBandejas.getValue(), cbTipo.getValue(), Integer.parseInt(tfCopias.getText().trim()),
                cbPapel.getValue());
    }

    @Override
    public void preencherFormRegraEspecifica(RegraWrapper regra) {
        super.preencherFormRegraEspecifica(regra);
        cbImpressoras.setValue(regra.getImpressora());
        cbBandejas.setValue(regra.getBandeja());
        cbPapel.setValue(regra.getPapel());
    }

    @Override
    public boolean validarPreenchimentoCamposEspecificosRegraImpressao() {
        // The printer is checked before the inherited checks, so a missing printer is reported
        // first and the remaining checks are skipped.
        if (cbImpressoras.getSelectionModel().isEmpty()) {
            Mensagem.validacao("Selecione uma Impressora", "Ops! Campo obrigatório não preenchido!");
            return false;
        }
        return super.validarPreenchimentoCamposEspecificosRegraImpressao();
    }

    @Override
    public void atualizarRegraImpressaoEspecificaNaTabela(RegraWrapper regra) {
        super.atualizarRegraImpressaoEspecificaNaTabela(regra);
        regra.setImpressora(cbImpressoras.getValue());
        regra.setNomeImpressora(cbImpressoras.getValue().toString());
        regra.setBandeja(cbBandejas.getValue());
        regra.setPapel(cbPapel.getValue());
    }

    @Override
    public void limparFormularioRegraEspecifica() {
        super.limparFormularioRegraEspecifica();
        // Null values empty the selection models, which validation then reports as unfilled.
        cbImpressoras.setValue(null);
        cbBandejas.setValue(null);
        cbPapel.setValue(null);
    }

    @Override
    public void salvarDadosImpressaoPropertiesEspecificaDll(String tipoImpressao, String suffix, RegraWrapper regra) {

    }

    @Override
    public void getDadosImpressao(String cnpj, int serie, String tipoImpressao, String suffix) {
        // Each value is read through inherited getters keyed by the print type and suffix.
        String nomeImpressora = getNomeImpressora(tipoImpressao, suffix);
        String bandeja = getBandeja(tipoImpressao, suffix);
        String papel = getPapel(tipoImpressao, suffix);
        int copias = getCopias(tipoImpressao, suffix);

        if (isImpressoraPersonalizada(nomeImpressora)) {
            // remove o prefixo "Personalizada "
            nomeImpressora = nomeImpressora.substring(14);
        }

        // Looks up the printer by the stripped name. When no printer matches, nothing is added to
        // regras, so that stored rule does not appear in the table.
        Impressora impressora = Impressora.getImpressora(nomeImpressora);

        if (impressora != null) {
            // The CNPJ is passed as both of the branch's first two arguments.
            ObservableFilial filial = new ObservableFilial(cnpj, cnpj, 0, null);
            regras.add(new RegraWrapper(filial, serie, new ImpressoraWrapper(impressora), nomeImpressora,
                    bandeja, tipoImpressao, copias, papel));
        }
    }

}
