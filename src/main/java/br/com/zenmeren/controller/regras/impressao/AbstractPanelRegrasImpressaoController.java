/*
 * Base controller for a JavaFX tab that edits a table of print rules and stores them in the
 * default preference config. initialize sets defaults, masks and listeners, then builds the table,
 * which loads the rules through the subclass's montarListaRegras. regraSelecionada follows the
 * table selection: selecting a row fills the form, and the save action adds a new rule when
 * nothing is selected or overwrites the selected one. salvar writes each rule's properties under a
 * suffix and type, then hands the comma-joined list of rule keys to the subclass to persist.
 * Subclasses supply the rule-specific fields through the abstract hooks.
 */
package br.com.zenmeren.controller.regras.impressao;

import br.com.zenmeren.controller.TabConfig;
import br.com.zenmeren.enums.RESPOSTA;
import br.com.zenmeren.enums.TIPO_IMPRESSAO;
import br.com.zenmeren.impressao.configuracao.MARCA_IMPRESSORA;
import br.com.zenmeren.impressao.configuracao.TIPO_COMUNICACAO;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.RegraWrapper;
import br.com.zenmeren.util.ui.ButtonCell;

import gov.sefaz.util.TIPO_PAPEL;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public abstract class AbstractPanelRegrasImpressaoController<T extends RegraWrapper> implements TabConfig {

	public static final String STYLE_BUTTON_INVISIBLE = "button-invisible";
	/**
	 * The trailing space is part of the prefix that salvarDadosImpressaoPropertiesEspecificaDll
	 * writes and isImpressoraPersonalizada checks.
	 */
	public static final String PERSONALIZADA = "Personalizada ";

	public static final int TAMANHO_MAXIMO_PORTA = 2;
	public static final int QTD_COPIAS_DEFAULT = 1;
	/**
	 * This is the child index in the rule HBox where alternarEntreEnderecoEPorta inserts the
	 * address or port pane.
	 */
	public static final int POSICAO_5_NO_HBOX = 5;

	protected final MTPConfig config;
	protected final MainContext mainContext;
	/**
	 * This list is the table's item list, set in configurarTabelaDeRegras, so adds, sets and
	 * removes show directly in the table.
	 */
	protected final ObservableList<T> regras;
	/**
	 * This is bound to the table selection; criarRegraImpressao reads null as "create a new rule".
	 */
	protected final SimpleObjectProperty<T> regraSelecionada;

	//Anotaçoes para views FXML
	@FXML
	protected TextField tfCopias;
	@FXML
	protected ChoiceBox<String> cbTipo;
	@FXML
	protected TableView<T> tableConfiguracaoImpressora;
	@FXML
	protected TableColumn<T, String> colunaEditar;
	@FXML
	protected TableColumn<T, String> colunaExcluir;

	public AbstractPanelRegrasImpressaoController(MainContext mainContext) {
		this.mainContext = mainContext;
		this.config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
		this.regras = FXCollections.observableArrayList();
		this.regraSelecionada = new SimpleObjectProperty<>();
	}

	@FXML
	public void initialize() {
		configurarCamposValoresDefault();
		configurarCamposEspecificosValoresDefault();
		configurarMascarasNosCampos();
		configurarMascarasNosCamposEspecificos();
		configurarListeners();
		configurarTabelaDeRegras();
	}

	@FXML
	public void btnLimparActionPerformed(ActionEvent e) {
		limparFormularioRegra();
		e.consume();
	}

	@FXML
	public void btnNovaRegraImpressaoActionPerformed(ActionEvent e) {
		if (validarPreenchimentoRegraImpressao()) {
			criarRegraImpressao();
		}
		e.consume();
	}

	public final void configurarCamposValoresDefault() {
		tfCopias.setText(String.valueOf(QTD_COPIAS_DEFAULT));
		// The default type is the first entry of TIPO_IMPRESSAO.getTiposImpressao().
		cbTipo.setItems(FXCollections.observableList(TIPO_IMPRESSAO.getTiposImpressao()));
		cbTipo.setValue(FXCollections.observableList(TIPO_IMPRESSAO.getTiposImpressao()).get(0));
	}

	public abstract void configurarCamposEspecificosValoresDefault();

	public void configurarMascarasNosCampos() {
		MaskFieldUtil.numericField(tfCopias);
		// A one-digit limit means copies can only be typed as 0..9; validation accepts any digits,
		// including 0.
		MaskFieldUtil.maxField(tfCopias, 1);
	}

	public abstract void configurarMascarasNosCamposEspecificos();

	public abstract void configurarListeners();

	public final void configurarTabelaDeRegras() {
		montarListaRegras();
		colunaEditar.setCellFactory(ButtonCell.buildEdit(STYLE_BUTTON_INVISIBLE, this::editarItem));
		colunaExcluir.setCellFactory(ButtonCell.buildTrash(STYLE_BUTTON_INVISIBLE, this::removerRegra));
		// After binding, regraSelecionada can only change through the table selection, which
		// editarItem, limparFormularioRegra and removerRegra drive.
		regraSelecionada.bind(tableConfiguracaoImpressora.getSelectionModel().selectedItemProperty());
		tableConfiguracaoImpressora.getSelectionModel().selectedItemProperty()
				.addListener(e -> preencherFormRegra(regraSelecionada.get()));
		tableConfiguracaoImpressora.setPlaceholder(new Label("Não há regra de impressão configurada. Preencha os campos abaixo e clique no botão Gravar."));
		tableConfiguracaoImpressora.setItems(regras);
	}

	public abstract void montarListaRegras();

	public void preencherFormRegra(T regra) {
		// A null rule comes from a cleared selection; the form is then left as it is.
		if (regra != null) {
			tfCopias.setText(String.valueOf(regra.getCopias()));
			cbTipo.setValue(regra.getTipo());
			preencherFormRegraEspecifica(regra);
		}
	}

	public abstract void preencherFormRegraEspecifica(T regra);

	public void limparFormularioRegra() {
		limparFormularioRegraEspecifica();
		tfCopias.setText("");
		cbTipo.setValue(null);
		// Clearing the selection resets regraSelecionada to null, so the next save creates a new
		// rule instead of overwriting the last one edited.
		tableConfiguracaoImpressora.getSelectionModel().clearSelection();
	}

	public abstract void limparFormularioRegraEspecifica();

	public boolean validarPreenchimentoRegraImpressao() {
		// The checks run in order and stop at the first failure. Requiring digits for copies keeps
		// Integer.parseInt in atualizarRegraImpressaoNaTabela from failing.
		if (cbTipo.getSelectionModel().isEmpty()) {
			Mensagem.validacao("Selecione o tipo de Impressão", "Ops! Campo obrigatório não preenchido!");
			return false;

		} else if (!NumberUtils.isDigits(tfCopias.getText().trim())) {
			Mensagem.validacao("Cópias deve ser um número inteiro positivo", "Número de cópias inválido!");
			return false;

		} else {
			return validarPreenchimentoCamposEspecificosRegraImpressao();
		}
	}

	public abstract boolean validarPreenchimentoCamposEspecificosRegraImpressao();

	public void criarRegraImpressao() {
		T regra = regraSelecionada.get();
		if (regra == null) {
			regra = criarRegraWrapper();
			// Duplicates are found by the list's contains, that is, by the rule type's equals.
			// Editing an existing rule skips this check.
			if (regras.contains(regra)) {
				Mensagem.validacao("Já existe uma regra semelhante criada.", "Regra já existe!");
			} else {
				regras.add(regra);
			}
		} else {
			atualizarRegraImpressaoNaTabela(regra);
			// The edited object is already in the list; setting it again at the selected index
			// makes the list report a replacement so the row shows the new values.
			regras.set(tableConfiguracaoImpressora.getSelectionModel().getSelectedIndex(), regra);
		}
		limparFormularioRegra();
	}

	public abstract T criarRegraWrapper();

	public void atualizarRegraImpressaoNaTabela(T regra) {
		regra.setTipo(cbTipo.getValue());
		regra.setCopias(Integer.parseInt(tfCopias.getText().trim()));
		atualizarRegraImpressaoEspecificaNaTabela(regra);
	}

	public abstract void atualizarRegraImpressaoEspecificaNaTabela(T regra);

	@Override
	public void salvar() {
		salvarDadosImpressaoDiferente();
	}

	@Override
	public boolean validar() {
		// The tab counts as valid only with at least one rule, which salvarDadosImpressaoDiferente
		// also needs.
		return !regras.isEmpty();
	}

	public void salvarDadosImpressaoProperties(String tipoImpressao, String suffix, T regra) {
		// Both property writers below set the printer name and paper keys. Because the Dll one
		// runs last, its "Personalizada " name and the B0 paper are the values that remain.
		setImpressoraCopias(tipoImpressao, suffix, regra.getCopias());
		salvarDadosImpressaoPropertiesEspecifica(tipoImpressao, suffix, regra);
		salvarDadosImpressaoPropertiesEspecificaDll(tipoImpressao, suffix, regra);
	}

	public void salvarDadosImpressaoPropertiesEspecifica(String tipoImpressao, String suffix, RegraWrapper regra) {
		setNomeImpressora(tipoImpressao, suffix, regra.getImpressora().toString());
		setBandeja(tipoImpressao, suffix, regra.getBandeja());
		setPapel(tipoImpressao, suffix, regra.getPapel());
	}

	public void salvarDadosImpressaoPropertiesEspecificaDll(String tipoImpressao, String suffix, T regra) {
		setNomeImpressora(tipoImpressao, suffix, PERSONALIZADA + regra.getNomeImpressora());
		setTipoComunicacao(tipoImpressao, suffix, regra.getTipoComunicacao());
		setEndereco(tipoImpressao, suffix, regra.getEndereco());
		setPapel(tipoImpressao, suffix, TIPO_PAPEL.B0.getNome());
		setMarca(tipoImpressao, suffix, MARCA_IMPRESSORA.padrao().getNome());
		setLogo(tipoImpressao, suffix, "32,32");
	}

	public String getNomeImpressora(String tipoImpressao, String suffix) {
		return config.getString(RegraWrapper.getPropriedadeImpressora(tipoImpressao, suffix));
	}

	public void setNomeImpressora(String tipoImpressao, String suffix, String value) {
		config.setProperty(RegraWrapper.getPropriedadeImpressora(tipoImpressao, suffix), value);
	}

	public String getBandeja(String tipoImpressao, String suffix) {
		return config.getString(RegraWrapper.getPropriedadeImpressoraBandeja(tipoImpressao, suffix));
	}

	public void setBandeja(String tipoImpressao, String suffix, String value) {
		config.setProperty(RegraWrapper.getPropriedadeImpressoraBandeja(tipoImpressao, suffix), value);
	}

	public String getPapel(String tipoImpressao, String suffix) {
		return config.getString(RegraWrapper.getPropriedadeImpressoraPapel(tipoImpressao, suffix));
	}

	public void setPapel(String tipoImpressao, String suffix, String value) {
		config.setProperty(RegraWrapper.getPropriedadeImpressoraPapel(tipoImpressao, suffix), value);
	}

	public int getCopias(String tipoImpressao, String suffix) {
		// When the key is absent, copies default to 1.
		return config.getInt(RegraWrapper.getPropriedadeImpressoraCopias(tipoImpressao, suffix), QTD_COPIAS_DEFAULT);
	}

	public void setImpressoraCopias(String tipoImpressao, String suffix, int value) {
		config.setProperty(RegraWrapper.getPropriedadeImpressoraCopias(tipoImpressao, suffix), value);
	}

	public String getTipoComunicacao(String tipoImpressao, String suffix) {
		return config.getString(RegraWrapper.getPropriedadeImpressoraTipoComunicacao(tipoImpressao, suffix));
	}

	public void setTipoComunicacao(String tipoImpressao, String suffix, String value) {
		config.setProperty(RegraWrapper.getPropriedadeImpressoraTipoComunicacao(tipoImpressao, suffix), value);
	}

	public String getEndereco(String tipoImpressao, String suffix) {
		return config.getString(RegraWrapper.getPropriedadeImpressoraEndereco(tipoImpressao, suffix));
	}

	public void setEndereco(String tipoImpressao, String suffix, String value) {
		config.setProperty(RegraWrapper.getPropriedadeImpressoraEndereco(tipoImpressao, suffix), value);
	}

	public void setMarca(String tipoImpressao, String suffix, String value) {
		config.setProperty(RegraWrapper.getPropriedadeImpressoraMarca(tipoImpressao, suffix), value);
	}

	public void setLogo(String tipoImpressao, String suffix, String value) {
		config.setProperty(RegraWrapper.getPropriedadeImpressoraLogo(tipoImpressao, suffix), value);
	}

	public boolean isImpressoraPersonalizada(String nomeImpressora) {
		// The match needs the prefix with its space, so a name that is just "Personalizada"
		// returns false.
		return StringUtils.isNotBlank(nomeImpressora) && nomeImpressora.startsWith(PERSONALIZADA);
	}

	public void salvarDadosImpressaoDiferente() {
		StringBuilder builder = new StringBuilder();
		regras.forEach(regra -> {
			// The rule's toString is the suffix in every property key written for it.
			final String suffix = regra.toString();
			// With the base getElementoMultiplaLista returning "", the list element falls back to
			// the suffix. For example, elements "A", "B", "A" build "A,B,".
			final String elementoMultiplaLista = StringUtils.defaultIfBlank(getElementoMultiplaLista(regra), suffix);
			// The element is skipped when the list built so far already holds it, so rules sharing
			// an element add one entry. Each element is compared whole, between commas.
			if (!("," + builder).contains("," + elementoMultiplaLista + ",")) {
				builder.append(elementoMultiplaLista).append(",");
			}
			TIPO_IMPRESSAO tipoImpressao = TIPO_IMPRESSAO.from(regra.getTipo());
			// A type that is neither NORMAL nor CONTINGENCIA gets both property sets written under
			// the same suffix.
			if (TIPO_IMPRESSAO.NORMAL == tipoImpressao) {
				salvarDadosImpressaoProperties("NORMAL", suffix, regra);
			} else if (TIPO_IMPRESSAO.CONTINGENCIA == tipoImpressao) {
				salvarDadosImpressaoProperties("CONTINGENCIA", suffix, regra);
			} else {
				salvarDadosImpressaoProperties("NORMAL", suffix, regra);
				salvarDadosImpressaoProperties("CONTINGENCIA", suffix, regra);
			}
		});
		// This needs at least one rule, as validar checks. With none, the builder is empty and
		// deleteCharAt(-1) throws StringIndexOutOfBoundsException. With rules, "A,B," becomes
		// "A,B".
		builder.deleteCharAt(builder.length() - 1);  //Remove última vírgula
		setImpressaoMultiplaLista(builder);
	}

	public abstract void setImpressaoMultiplaLista(StringBuilder builder);

	public String getElementoMultiplaLista(T regra) {
		// Subclasses override this to choose what goes in the saved list; blank means use the
		// rule's suffix.
		return "";
	}

	public void alternarEntreEnderecoEPorta(TextField tfEndereco, TextField tfPorta, ChoiceBox<String> cbTipoComunicacao, HBox hBoxRegra, VBox vBoxEndereco, VBox vBoxPorta) {
		// USB disables both fields and leaves the panes alone. Any other non-blank type enables
		// them and keeps the address pane only for IP and the port pane only for COM or LPT. A
		// null or blank type changes nothing.
		if (TIPO_COMUNICACAO.USB.getNome().equals(cbTipoComunicacao.getValue())) {
			tfEndereco.setDisable(true);
			tfPorta.setDisable(true);
		} else if (StringUtils.isNotBlank(cbTipoComunicacao.getValue())) {
			tfEndereco.setDisable(false);
			tfPorta.setDisable(false);
			FieldsUtil.adicionarOuRemoverPane(hBoxRegra, vBoxEndereco,
					TIPO_COMUNICACAO.IP.getNome().equals(cbTipoComunicacao.getValue()), POSICAO_5_NO_HBOX);
			FieldsUtil.adicionarOuRemoverPane(hBoxRegra, vBoxPorta,
					TIPO_COMUNICACAO.COM.getNome().equals(cbTipoComunicacao.getValue()) ||
					TIPO_COMUNICACAO.LPT.getNome().equals(cbTipoComunicacao.getValue()), POSICAO_5_NO_HBOX);
		}
	}

	public String getEnderecoImpressora(TextField tfEndereco, TextField tfPorta, ChoiceBox<String> cbTipoComunicacao) {
		// Every type other than IP, USB included, returns the port text.
		if (TIPO_COMUNICACAO.IP.getNome().equals(cbTipoComunicacao.getValue())) {
			return tfEndereco.getText();
		} else {
			return tfPorta.getText();
		}
	}

	/**
	 * The result is inverted compared with the other validators: true means a problem was found
	 * and its message shown, and false means all required fields are filled.
	 */
	public boolean validarPreenchimentoCamposRegraImpressaoDll(TextField tfImpressora, TextField tfEndereco,
																TextField tfPorta, ChoiceBox<String> cbTipoComunicacao) {
		if (StringUtils.isBlank(tfImpressora.getText())) {
			Mensagem.validacao("Informe uma Impressora", "Ops! Campo obrigatório não preenchido!");
			return true;

		} else if (cbTipoComunicacao.getSelectionModel().isEmpty()) {
			Mensagem.validacao("Selecione o tipo de Comunicação", "Ops! Campo obrigatório não preenchido!");
			return true;

		} else if (cbTipoComunicacao.getValue().equals(TIPO_COMUNICACAO.IP.getNome()) && StringUtils.isBlank(tfEndereco.getText())) {
			Mensagem.validacao("Informe o endereço IP da impressora", "Ops! Campo obrigatório não preenchido!");
			return true;

		} else if ((cbTipoComunicacao.getValue().equals(TIPO_COMUNICACAO.COM.getNome()) || cbTipoComunicacao.getValue().equals(TIPO_COMUNICACAO.LPT.getNome())) &&
					(StringUtils.isBlank(tfPorta.getText()) || !NumberUtils.isDigits(tfPorta.getText().trim()))) {
			Mensagem.validacao("Porta deve ser um número inteiro positivo entre 1 e 99", "Ops! Campo obrigatório não preenchido!");
			return true;
		}
		return false;
	}

	private Void editarItem(Integer index) {
		// Selecting the row fires the selection listener, which fills the form for editing.
		tableConfiguracaoImpressora.getSelectionModel().select(index.intValue());
		return null;
	}

	private Void removerRegra(Integer index) {
		RESPOSTA response = Mensagem.confirmar("Deseja remover essa regra?");
		// Removal needs a confirmed YES and a non-negative row index. The form and selection are
		// cleared afterwards, so a later save cannot target the removed row's index.
		if (index.intValue() >= 0 && response == RESPOSTA.YES) {
			regras.remove(index.intValue());
			tableConfiguracaoImpressora.refresh();
			limparFormularioRegra();
		}
		return null;
	}
}
