/*
 * Backs a JavaFX pane for viewing, adding, editing and deleting DFe sequence records, each holding
 * a next number per CNPJ, series, model and environment, stored through
 * DatabaseDFeSequenceCacheProvider. The constructor opens the SQLite database and gets the
 * provider, and initialize then masks the fields, fills the choice boxes from MainContext, wires
 * the table and loads the records. Table selection drives the form: selecting a row fills the
 * fields, and saving while a row is selected updates that record instead of inserting one.
 * registrosObsList mirrors the provider's records and is reloaded from it after each write.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.enums.RESPOSTA;
import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.me.orderprocessor.dfesequence.DatabaseDFeSequenceCacheProvider;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.ModelosAtivos;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.observables.ObservableFilial;
import br.com.zenmeren.util.ui.ButtonCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class AccordionDFeSequenceController implements TabConfig, ModelosAtivos {

	/**
	 * Digit limits for series and next number. With at most nine digits the largest value,
	 * 999999999, still fits in an int, so Integer.parseInt on these fields cannot overflow.
	 */
	private static final int TAMANHO_MAXIMO_SERIE = 3;
	private static final int TAMANHO_MAXIMO_NUMERO = 9;
	/**
	 * Style class handed to ButtonCell for the per-row edit and trash buttons.
	 */
	private static final String STYLE_BUTTON_INVISIBLE = "button-invisible";

	@FXML
	protected Button btnEditarSequence;
	@FXML
	protected Button btnAtualizarTabela;
	@FXML
	protected Button btnFecharTabela;

	@FXML
	protected TextField tfSerie;
	@FXML
	protected TextField tfProxNumero;
	@FXML
	protected Label labelMsgAvisoSequence;

	@FXML
	protected Parent formAddRegistro;
	@FXML
	protected VBox vBoxDFeSequence;
	@FXML
	protected VBox vBoxTabelaDFeSequence;
	@FXML
	protected TableView<DFeSequenceModel> tableDadosDFeSequence;

	@FXML
	protected ChoiceBox<String> cbCnpj;
	@FXML
	protected ChoiceBox<String> cbModelo;
	@FXML
	protected ChoiceBox<String> cbAmbiente;

	@FXML
	protected TableColumn<DFeSequenceModel, String> colunaModelo;
	@FXML
	protected TableColumn<DFeSequenceModel, String> colunaAmbiente;
	@FXML
	protected TableColumn<DFeSequenceModel, String> colunaDataModificacao;
	@FXML
	protected TableColumn<DFeSequenceModel, String> colunaProximoNumero;
	@FXML
	protected TableColumn<DFeSequenceModel, String> colunaEditar;
	@FXML
	protected TableColumn<DFeSequenceModel, String> colunaExcluir;

	/**
	 * Backing list of the table; atualizaTabelaRegistros clears it and refills it from the
	 * provider.
	 */
	private ObservableList<DFeSequenceModel> registrosObsList = FXCollections.observableArrayList();
	/**
	 * Bound to the table's selected item in inicializaTabelaRegistros, so it is only read after
	 * that; null means no row is selected, which makes a save insert instead of update.
	 */
	private SimpleObjectProperty<DFeSequenceModel> registroSelecionado = new SimpleObjectProperty<>();
	private MainContext mainContext;
	private DatabaseDFeSequenceCacheProvider sequenceProvider;

	public AccordionDFeSequenceController(MainContext mainContext) {
		SQLiteServer.inicializarDB(MTPConfig.getPastaRaiz().getPath());
		this.mainContext = mainContext;
		this.sequenceProvider = DatabaseDFeSequenceCacheProvider.getInstance(false);
	}

	/**
	 * The table pane is hidden first; configurarEventos runs last so its listeners rebuild choice
	 * boxes that already hold their initial items.
	 */
	@FXML
	public void initialize() {
		setMostrarTabelaRegistros(false);
		inicializaMascarasCampos();
		inicializaCampos();
		inicializaTabelaRegistros();
		configurarEventos();

	}

	private void inicializaMascarasCampos() {
		MaskFieldUtil.numericField(tfSerie);
		MaskFieldUtil.maxField(tfSerie, TAMANHO_MAXIMO_SERIE);
		MaskFieldUtil.numericField(tfProxNumero);
		MaskFieldUtil.maxField(tfProxNumero, TAMANHO_MAXIMO_NUMERO);
	}

	/**
	 * Lists the text of every TIPO_AMBIENTE; inserirOuAtualizarRegistro maps the chosen text back
	 * with fromValue.
	 */
	private void inicializaCampos() {
		setModelos();
		setCnpjs();
		List<String> listAmbientes = new ArrayList<>();
		for (final TIPO_AMBIENTE ambiente : TIPO_AMBIENTE.values()) {
			listAmbientes.add(ambiente.getTexto());
		}
		cbAmbiente.setItems(FXCollections.observableArrayList(listAmbientes));
	}

	/**
	 * Offers only models whose emission flag in MainContext is currently true; the whole list is
	 * rebuilt whenever one of those flags changes.
	 */
	private void setModelos() {
		List<String> listModelos = new ArrayList<>();
		for (MODELO_ME modelo : this.getModelosDisponiveis()) {
			if (mainContext.getEmissaoFromModelo(modelo).get()) {
				listModelos.add(modelo.getDescricao());
			}
		}
		cbModelo.setItems(FXCollections.observableList(listModelos));
	}

	/**
	 * CNPJs are shown masked and turned back into digits with UCpfCnpj.parse on save.
	 */
	private void setCnpjs() {
		final List<String> listCnpjs = new ArrayList<>();
		for (ObservableFilial filial : this.mainContext.getFiliais()) {
			listCnpjs.add(filial.getCnpjWithMask());
		}
		cbCnpj.setItems(FXCollections.observableArrayList(listCnpjs));
	}

	/**
	 * Each change to the branch list or to any offered model's emission flag rebuilds the whole
	 * matching choice box.
	 */
	private void configurarEventos() {
		mainContext.getFiliais().addListener((ListChangeListener<? super ObservableFilial>) c -> setCnpjs());

		Arrays.stream(getModelosDisponiveis()).forEach(modelo -> {
			mainContext.getEmissaoFromModelo(modelo).addListener((observable, oldValue, newValue) -> setModelos());
		});
	}

	@FXML
	public void btnEditarSequenceActionPerformed() {
		setMostrarTabelaRegistros(true);
	}

	/**
	 * In table mode the refresh and close buttons show and the edit button hides; FieldsUtil adds
	 * or removes the table pane inside vBoxDFeSequence.
	 */
	private void setMostrarTabelaRegistros(boolean mostrarTabela) {
		btnEditarSequence.setVisible(!mostrarTabela);
		btnAtualizarTabela.setVisible(mostrarTabela);
		btnFecharTabela.setVisible(mostrarTabela);
		FieldsUtil.adicionarOuRemoverPane(vBoxDFeSequence, vBoxTabelaDFeSequence, mostrarTabela);
	}

	@FXML
	public void btnLimparActionPerformed(ActionEvent e) {
		limparFormularioNovoRegistro();
		e.consume();
	}

	@FXML
	public void btnAtualizarTabelaActionPerformed(ActionEvent e) {
		atualizaTabelaRegistros();
	}

	@FXML
	public void btnFecharTabelaActionPerformed(ActionEvent e) {
		setMostrarTabelaRegistros(false);
	}

	/**
	 * The first failing check shows its message and stops. Series and next number must be digits
	 * only and above zero: "" fails isDigits before parseInt runs, "0" fails the positive check,
	 * and "007" parses to 7 and passes.
	 */
	@FXML
	public void btnNovoRegistroActionPerformed(ActionEvent e) {
		if (cbCnpj.getSelectionModel().isEmpty()) {
			Mensagem.validacao("Selecione um CNPJ", "Ops! Campo obrigatório não preenchido!");
		} else if (!NumberUtils.isDigits(tfSerie.getText().trim()) || Integer.parseInt(tfSerie.getText().trim()) <= 0) {
			Mensagem.validacao("Série deve ser um número inteiro positivo", "Série inválida!");
		} else if (cbModelo.getSelectionModel().isEmpty()) {
			Mensagem.validacao("Selecione um Modelo", "Ops! Campo obrigatório não preenchido!");
		} else if (cbAmbiente.getSelectionModel().isEmpty()) {
			Mensagem.validacao("Selecione o Tipo de Ambiente", "Ops! Campo obrigatório não preenchido!");
		} else if (!NumberUtils.isDigits(tfProxNumero.getText().trim()) || Integer.parseInt(tfProxNumero.getText().trim()) <= 0) {
			Mensagem.validacao("O Próximo Número deve ser um número inteiro positivo", "Número de cópias inválido!");
		} else {
			// Writes only on YES; provider failures arrive as NFeConversionException and are shown
			// as an error.
			final RESPOSTA resp = Mensagem.confirmar("O registro será salvo agora mesmo antes de fechar o DFe Client! Tem certeza de que deseja salvar?");
			if (resp == RESPOSTA.YES) {
				try {
					inserirOuAtualizarRegistro();
				} catch (NFeConversionException ex) {
					Mensagem.erro(ex.getMessage());
				}
			}
		}
		e.consume();
	}

	/**
	 * After a failed load the table is hidden and the edit button disabled, so no edit starts from
	 * an empty or partial list.
	 */
	private void tratarErroAoCarregarSequence() {
		setMostrarTabelaRegistros(false);
		btnEditarSequence.setDisable(true);
		labelMsgAvisoSequence.setText("Ocorreu um erro ao carregar os registros do DFe Sequence! Tente novamente...");
	}

	/**
	 * Builds the record from the form: model as its integer code, CNPJ without mask, environment
	 * by value and modification date set to now. requireNonNull throws NullPointerException when
	 * the model description or CNPJ text does not resolve.
	 */
	private void inserirOuAtualizarRegistro() throws NFeConversionException {
		int proximoNumero = Integer.parseInt(tfProxNumero.getText().trim());
		int serie = Integer.parseInt(tfSerie.getText().trim());
		final MODELO_ME modelo = MODELO_ME.fromDescricao(cbModelo.getValue());
		final TIPO_AMBIENTE tipoAmbiente = TIPO_AMBIENTE.fromValue(cbAmbiente.getValue());
		final UCpfCnpj cnpj = UCpfCnpj.parse(cbCnpj.getValue());
		final DFeSequenceModel novoRegistro = new DFeSequenceModel(proximoNumero, serie, Objects.requireNonNull(modelo).getCodigoModeloAsInteger(),
			Objects.requireNonNull(cnpj).getNoMask(), tipoAmbiente.getValue(), new Date());

		// Relies on DFeSequenceModel equality to keep an equal row from appearing twice before the
		// reload.
		if (!registrosObsList.contains(novoRegistro)) {
			registrosObsList.add(novoRegistro);
		}
		// Com um registro selecionado na tabela, o novo registro substitui o antigo
		if (registroSelecionado.get() != null) {
			DFeSequenceModel antigoRegistro = registroSelecionado.get();
			sequenceProvider.atualizarRegistro(antigoRegistro, novoRegistro);
			registrosObsList.set(tableDadosDFeSequence.getSelectionModel().getSelectedIndex(), novoRegistro);
		} else {
			sequenceProvider.inserirNovoRegistro(novoRegistro);
		}
		// Clearing the form also clears the table selection, so the next save inserts; the reload
		// then resyncs the list with the database.
		limparFormularioNovoRegistro();
		atualizaTabelaRegistros();
	}

	private void limparFormularioNovoRegistro() {
		preencherFormNovoRegistro(null);
		tableDadosDFeSequence.getSelectionModel().clearSelection();
	}

	private void inicializaTabelaRegistros() {
		// Clicks hand the row index to editarItemRegistro or removerItemRegistro.
		colunaEditar.setCellFactory(ButtonCell.buildEdit(STYLE_BUTTON_INVISIBLE, this::editarItemRegistro));
		colunaExcluir.setCellFactory(ButtonCell.buildTrash(STYLE_BUTTON_INVISIBLE, this::removerItemRegistro));
		// Stored codes become display text here, for example a modification date shown as
		// 05/03/2024 14:30:00 and the environment and model codes as their texts.
		colunaDataModificacao.setCellValueFactory(cellData -> new SimpleObjectProperty<>(Data.formatar(cellData.getValue().getDataModificacao(), "dd/MM/yyyy HH:mm:ss")));
		colunaAmbiente.setCellValueFactory(cellData -> new SimpleObjectProperty<>(TIPO_AMBIENTE.fromValue(cellData.getValue().getTipoAmbiente()).getTexto()));
		colunaModelo.setCellValueFactory(cellData -> new SimpleObjectProperty<>(MODELO_ME.fromCodigo(cellData.getValue().getModelo()).getDescricao()));
		colunaProximoNumero
			.setCellValueFactory(cellData -> new SimpleObjectProperty<>(String.valueOf(cellData.getValue().getProximoNumero())));
		// A cleared selection yields null, which makes preencherFormNovoRegistro empty the form.
		registroSelecionado.bind(tableDadosDFeSequence.getSelectionModel().selectedItemProperty());
		tableDadosDFeSequence.getSelectionModel().selectedItemProperty()
				.addListener(e -> preencherFormNovoRegistro(registroSelecionado.get()));
		tableDadosDFeSequence.setPlaceholder(new Label(
				"Nenhum registro de DFe Sequence foi encontrado. Preencha os campos abaixo e clique no botão \"Gravar\"."));
		atualizaTabelaRegistros();

	}

	/**
	 * The list is cleared before loading, so a failed load leaves an empty table; the finally
	 * block refreshes the view in both outcomes.
	 */
	private void atualizaTabelaRegistros() {
		registrosObsList.clear();
		try {
			final List<DFeSequenceModel> listaRegistros = sequenceProvider.allDFeSequence();
			if (CollectionUtils.isNotEmpty(listaRegistros)) {
				registrosObsList.addAll(listaRegistros);
			}
			tableDadosDFeSequence.setItems(registrosObsList);
		} catch (NFeConversionException ex) {
			tratarErroAoCarregarSequence();
		} finally {
			tableDadosDFeSequence.refresh();
		}
	}

	/**
	 * Selecting the row fires the selection listener, which fills the form; the Void return fits
	 * the callback type ButtonCell expects.
	 */
	private Void editarItemRegistro(Integer index) {
		tableDadosDFeSequence.getSelectionModel().select(index);
		return null;
	}

	/**
	 * After confirmation the record is deleted in the provider, removed locally and the table
	 * reloaded; any exception along the way becomes one generic error message.
	 */
	private Void removerItemRegistro(Integer index) {
		if (index < 0 || index >= registrosObsList.size()) {
			Mensagem.info("Selecione um item para edita-lo");
		}
		final RESPOSTA resp = Mensagem.confirmar("Tem certeza de que deseja remover este registro de DFe Sequence?");
		if (resp == RESPOSTA.YES) {
			try {
				final DFeSequenceModel registro = registrosObsList.get(index);
				sequenceProvider.excluirRegistro(registro);
				registrosObsList.remove((int) index);
				tableDadosDFeSequence.refresh();
				limparFormularioNovoRegistro();
				atualizaTabelaRegistros();
			} catch (Exception ex) {
				Mensagem.erro("Ocorreu um erro ao alterar registros do DFe Sequence!");
			}
		}
		return null;
	}

	/**
	 * Null empties every field; otherwise codes are turned back into the same texts the choice
	 * boxes list, such as stored CNPJ digits into the masked form, so the values match existing
	 * items.
	 */
	private void preencherFormNovoRegistro(DFeSequenceModel registro) {
		if (registro == null) {
			cbAmbiente.setValue(null);
			cbCnpj.setValue(null);
			cbModelo.setValue(null);
			tfProxNumero.setText("");
			tfSerie.setText("");
		} else {
			cbAmbiente.setValue(TIPO_AMBIENTE.fromValue(registro.getTipoAmbiente()).getTexto());
			cbCnpj.setValue(Objects.requireNonNull(UCpfCnpj.parse(registro.getCnpj())).getWithMask());
			cbModelo.setValue(MODELO_ME.fromCodigo(registro.getModelo()).getDescricao());
			tfProxNumero.setText(String.valueOf(registro.getProximoNumero()));
			tfSerie.setText(String.valueOf(registro.getSerie()));
		}
	}

	/**
	 * Records are written immediately by btnNovoRegistroActionPerformed, so this TabConfig hook
	 * does nothing.
	 */
	@Override
	public void salvar() {

	}

	/**
	 * Accepts unconditionally; validation happens per save in btnNovoRegistroActionPerformed.
	 */
	@Override
	public boolean validar() {
		return true;
	}

	/**
	 * These three models feed both the model choice box and the emission-flag listeners in
	 * configurarEventos.
	 */
	@Override
	public MODELO_ME[] getModelosDisponiveis() {
		return new MODELO_ME[] { MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.SAT_CFE };
	}
}
