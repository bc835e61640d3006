/*
 * Specialises the print-rule panel for rules tied to a branch (filial) and a numeric series.
 * montarListaRegras reads the stored list of keys from the config, splits each into a CNPJ and a
 * series with a regex, and asks the subclass to load that key's data, once for each print type.
 * The form hooks copy the branch and series between a RegraWrapper and the two fields. The saved
 * list is written back under the same config key it is read from.
 */
package br.com.zenmeren.controller.regras.impressao;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.RegraWrapper;
import br.com.zenmeren.util.observables.ObservableFilial;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.math.NumberUtils;

public abstract class AbstractPanelRegrasImpressaoCnpjESerieController extends AbstractPanelRegrasImpressaoController<RegraWrapper> {

	@FXML
	protected TextField tfSerie;

	@FXML
	protected ChoiceBox<ObservableFilial> cbFiliais;

	private final Pattern patternChave;

	public AbstractPanelRegrasImpressaoCnpjESerieController(MainContext mainContext) {
		super(mainContext);
		// Named groups let montarListaRegras pull both parts; for example, the key "123_4" gives
		// cnpj "123" and serie 4.
		this.patternChave = Pattern.compile("(?<cnpj>\\d+)_(?<serie>\\d+)");
	}

	@Override
	public void preencherFormRegraEspecifica(RegraWrapper regra) {
		cbFiliais.setValue(regra.getFilial());
		tfSerie.setText(String.valueOf(regra.getSerie()));
	}

	@Override
	public boolean validarPreenchimentoCamposEspecificosRegraImpressao() {
		// The branch is checked first, so only one message shows. The series must be all digits
		// after trimming, so an empty field or "-1" fails, and Integer.parseInt in
		// atualizarRegraImpressaoEspecificaNaTabela gets valid input.
		if (cbFiliais.getSelectionModel().isEmpty()) {
			Mensagem.validacao("Selecione uma Filial", "Ops! Campo obrigatório não preenchido!");
			return false;

		} else if (!NumberUtils.isDigits(tfSerie.getText().trim())) {
			Mensagem.validacao("Série deve ser um número inteiro positivo", "Série inválida!");
			return false;
		}
		return true;
	}

	@Override
	public void montarListaRegras() {
		List<String> listaChavesRegras = config.getList(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLA_LISTA_CNPJ_SERIE);
		listaChavesRegras.forEach(suffix -> {
			Matcher matcher = patternChave.matcher(suffix);
			// find() accepts a match anywhere in the key, and any key without the pattern is
			// skipped without a message.
			if (matcher.find()) {
				String cnpj = matcher.group("cnpj");
				int serie = Integer.parseInt(matcher.group("serie"));
				getDadosImpressao(cnpj, serie, "Normal", suffix);
				getDadosImpressao(cnpj, serie, "Contingência", suffix);
			}
		});
	}

	@Override
	public void atualizarRegraImpressaoEspecificaNaTabela(RegraWrapper regra) {
		regra.setFilial(cbFiliais.getValue());
		regra.setSerie(Integer.parseInt(tfSerie.getText().trim()));
	}

	@Override
	public void setImpressaoMultiplaLista(StringBuilder builder) {
		config.setProperty(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLA_LISTA_CNPJ_SERIE, builder.toString());
	}

	@Override
	public void configurarMascarasNosCamposEspecificos() {
		MaskFieldUtil.numericField(tfSerie);
		// With at most 3 digits, the series stays in 0..999, so parsing it as int cannot overflow.
		MaskFieldUtil.maxField(tfSerie, 3);
	}

	@Override
	public void limparFormularioRegraEspecifica() {
		cbFiliais.setValue(null);
		tfSerie.setText("");
	}

	public abstract void getDadosImpressao(String cnpj, int serie, String tipoImpressao, String suffix);
}
