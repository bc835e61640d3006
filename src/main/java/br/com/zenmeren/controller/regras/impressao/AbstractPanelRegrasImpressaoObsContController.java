/*
 * Specialises the print-rule panel for rules keyed by an ObsCont text. montarListaRegras reads the
 * stored ObsCont values, turns each into a key with RegraObsContWrapper.getObsContKey, and asks
 * the subclass to load it for both print types. The ObsCont is also the element written back to
 * the list, so rules that share a value add one entry.
 */
package br.com.zenmeren.controller.regras.impressao;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.RegraObsContWrapper;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractPanelRegrasImpressaoObsContController extends AbstractPanelRegrasImpressaoController<RegraObsContWrapper> {

	@FXML
	protected TextField tfObsCont;

	public AbstractPanelRegrasImpressaoObsContController(MainContext mainContext) {
		super(mainContext);
	}

	@Override
	public void configurarMascarasNosCamposEspecificos() {

	}

	@Override
	public void montarListaRegras() {
		List<String> listaChavesRegras = config.getList(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLA_LISTA_OBSCONT);
		listaChavesRegras.forEach(obsCont -> {
			// The key from getObsContKey is passed as the suffix for both print types.
			final String obsContKey = RegraObsContWrapper.getObsContKey(obsCont);
			getDadosImpressao(obsCont, "Normal", obsContKey);
			getDadosImpressao(obsCont, "Contingência", obsContKey);
		});
	}

	@Override
	public void preencherFormRegraEspecifica(RegraObsContWrapper regra) {
		tfObsCont.setText(regra.getObsCont());
	}

	@Override
	public void limparFormularioRegraEspecifica() {
		tfObsCont.setText("");
	}

	@Override
	public boolean validarPreenchimentoCamposEspecificosRegraImpressao() {
		// A field holding only spaces counts as empty.
		if (StringUtils.isBlank(tfObsCont.getText().trim())) {
			Mensagem.validacao("Informe o ObsCont", "Ops! Campo obrigatório não preenchido!");
			return false;
		}
		return true;
	}

	@Override
	public void atualizarRegraImpressaoEspecificaNaTabela(RegraObsContWrapper regra) {
		regra.setObsCont(tfObsCont.getText().trim());
		regra.setTipo(cbTipo.getValue());
		regra.setCopias(Integer.parseInt(tfCopias.getText().trim()));
	}

	@Override
	public void setImpressaoMultiplaLista(StringBuilder builder) {
		config.setProperty(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLA_LISTA_OBSCONT, builder.toString());
	}

	@Override
	public String getElementoMultiplaLista(RegraObsContWrapper regra) {
		// The saved list holds the raw ObsCont value, which montarListaRegras reads back on the
		// next load.
		return regra.getObsCont();
	}

	public abstract void getDadosImpressao(String obsCont, String tipoImpressao, String suffix);
}
