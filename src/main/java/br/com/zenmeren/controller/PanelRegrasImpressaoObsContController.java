/*
 * Adds printer, tray and paper choice boxes to the print-rule form whose shared fields (type,
 * copies, observation text, rule list) live in the parent class. It fills the boxes with defaults,
 * loads a rule's values into them for editing, clears them, and builds a new rule or writes the
 * values back into an existing one. Each override calls the parent's version for the shared
 * fields. getDadosImpressao rebuilds rules from stored print settings and adds them to the shared
 * regras list.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.controller.regras.impressao.AbstractPanelRegrasImpressaoObsContController;
import br.com.zenmeren.util.ImpressoraWrapper;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.RegraObsContWrapper;

import gov.sefaz.util.Impressora;
import gov.sefaz.util.TIPO_PAPEL;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;

public class PanelRegrasImpressaoObsContController extends AbstractPanelRegrasImpressaoObsContController {
    @FXML
    protected ChoiceBox<ImpressoraWrapper> cbImpressoras;
    @FXML
    protected ChoiceBox<String> cbBandejas;
    @FXML
    protected ChoiceBox<String> cbPapel;

    public PanelRegrasImpressaoObsContController(MainContext mainContext) {
        super(mainContext);
    }

    @Override
    public void configurarCamposEspecificosValoresDefault() {
        // The tray list is expected to hold at least one entry, because the first entry becomes
        // the default selection and get(0) on an empty list would throw.
        cbBandejas.setItems(FXCollections.observableList(ImpressoraWrapper.getBandejas()));
        cbBandejas.setValue(FXCollections.observableList(ImpressoraWrapper.getBandejas()).get(0)); //Auto seleciona a bandeja

        cbPapel.setItems(FXCollections.observableArrayList(TIPO_PAPEL.stringValues()));
        cbPapel.setValue(TIPO_PAPEL.padrao().getNome());

        // The printer box gets no default value, so the user must pick one, and the validation
        // below enforces that.
        cbImpressoras.setItems(FXCollections.observableArrayList(ImpressoraWrapper.getImpressoras()));
    }

    @Override
    public void configurarListeners() {
        //Não usa listeners específicos
    }

    @Override
    public void preencherFormRegraEspecifica(RegraObsContWrapper regra) {
        // The parent fills the shared fields first; then the three boxes specific to this panel
        // are set from the rule.
        super.preencherFormRegraEspecifica(regra);
        cbImpressoras.setValue(regra.getImpressora());
        cbBandejas.setValue(regra.getBandeja());
        cbPapel.setValue(regra.getPapel());
    }

    @Override
    public void limparFormularioRegraEspecifica() {
        super.limparFormularioRegraEspecifica();
        cbImpressoras.setValue(null);
        cbBandejas.setValue(null);
        cbPapel.setValue(null);
    }

    @Override
    public RegraObsContWrapper criarRegraWrapper() {
        // Call this only after validation passes: the printer must be selected because toString is
        // called on it, and the copies text must parse as an integer after trimming, or parseInt
        // throws NumberFormatException.
        return new RegraObsContWrapper(
                cbImpressoras.getValue(),
                cbImpressoras.getValue().toString(),
                cbBandejas.getValue(),
                cbTipo.getValue(),
                Integer.parseInt(tfCopias.getText().trim()),
                cbPapel.getValue(),
                tfObsCont.getText().trim());
    }

    @Override
    public void atualizarRegraImpressaoEspecificaNaTabela(RegraObsContWrapper regra) {
        super.atualizarRegraImpressaoEspecificaNaTabela(regra);
        // Updates the existing rule object in place rather than replacing it, after the parent has
        // updated the shared fields.
        regra.setImpressora(cbImpressoras.getValue());
        regra.setNomeImpressora(cbImpressoras.getValue().toString());
        regra.setBandeja(cbBandejas.getValue());
        regra.setPapel(cbPapel.getValue());
    }

    @Override
    public void salvarDadosImpressaoPropertiesEspecificaDll(String tipoImpressao,String suffix, RegraObsContWrapper regra) {
            //não possui as propriedades especificas
    }

    @Override
    public boolean validarPreenchimentoCamposEspecificosRegraImpressao() {
        // The printer is checked before the parent's checks, so a missing printer is reported
        // first and the parent's messages are never shown for it.
        if (cbImpressoras.getSelectionModel().isEmpty()) {
            Mensagem.validacao("Selecione uma Impressora", "Ops! Campo obrigatório não preenchido!");
            return false;
        }
        return super.validarPreenchimentoCamposEspecificosRegraImpressao();
    }

    /** Obtem os dados da impressão de forma generica **/
    @Override
    public void getDadosImpressao(String obsCont, String tipoImpressao, String suffix) {
        // Each setting is looked up by print type plus suffix, which together identify one stored
        // rule.
        String nomeImpressora = getNomeImpressora(tipoImpressao, suffix);
        String bandeja = getBandeja(tipoImpressao, suffix);
        String papel = getPapel(tipoImpressao, suffix);
        int copias = getCopias(tipoImpressao, suffix);

        if (isImpressoraPersonalizada(nomeImpressora)) { //se teve personalização no nome da impressora converte para o nome correto
            // Drops the first 14 characters of the name; for example, a 20-character name keeps
            // only its last 6.
            nomeImpressora = nomeImpressora.substring(14);
        }
        Impressora impressora = Impressora.getImpressora(nomeImpressora);
        if (impressora != null) { //adiciona apenas impressoras encontradas para evitar null pointer exception
            // The stored name is the one after prefix removal, and the rule goes into the parent's
            // shared regras list.
            regras.add(new RegraObsContWrapper(new ImpressoraWrapper(impressora), nomeImpressora, bandeja, tipoImpressao, copias, papel, obsCont));
        }
    }
}
