/*
 * Controller for the form that requests invalidation of a numbering range. The choice lists are
 * built from the enums and a year range in field initializers, and initialize wires them to the
 * boxes together with input masks and a character counter. handleGerarInutilizacao runs
 * validarCampos, builds an EInutilizacao from the selections and passes it to
 * InutilizacaoXmlOobj.inutilizar. On success it hides the stage and removes the tray icon given
 * through setStage, so setStage must be called before the form is used.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.observables.ObservableFilial;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class ModalInutilizacaoController {

	@FXML
	protected ChoiceBox<ObservableFilial> choiceBoxCNPJEmitente;

	@FXML
	protected ChoiceBox<String> choiceBoxUFEmitente;

	@FXML
	protected ChoiceBox<String> choiceBoxModelo;

	@FXML
	protected ChoiceBox<String> choiceBoxAno;

	@FXML
	protected ChoiceBox<String> choiceBoxTpAmb;

	@FXML
	protected TextField tfSerie;

	@FXML
	protected TextField tfNumeroInicial;

	@FXML
	protected TextField tfNumeroFinal;

	@FXML
	protected TextArea taJustificativaInutilizacao;

	@FXML
	protected Label caracteresRestantes;

	private static final String MENSAGEM_SUCESSO = "Pedido de Inutilização gerado com sucesso! "
			+ "\nAcompanhe o resultado da Inutilização no Painel de Gestão.";

	/**
	 * Kept as Integer so its toString can seed the remaining-characters label.
	 */
	private static final Integer TAMANHO_MAXIMO_JUSTIFICATIVA = 255;
	private static final int TAMANHO_MINIMO_JUSTIFICATIVA = 15;
	private static final int TAMANHO_MAXIMO_SERIE = 3;
	private static final int TAMANHO_MAXIMO_NUMERO = 9;
	/**
	 * First year offered in the year box.
	 */
	private static final int ANO_INICIAL = 2008;

	/**
	 * These lists are built at construction and do not depend on mainContext.
	 */
	private ObservableList<String> cmbUF = FXCollections.observableList(getUFs());
	private ObservableList<String> cmbModelo = FXCollections.observableList(getModelos());
	private ObservableList<String> cmbAno = FXCollections.observableList(getAnos());
	private ObservableList<String> cmbTipoAmbiente = FXCollections.observableList(getTiposAmbiente());

	private MainContext mainContext;
	private Stage stage;
	private TrayIcon trayIcon;

	public ModalInutilizacaoController(MainContext mainContext) {
		this.mainContext = mainContext;
	}

	@FXML
	public void initialize() {
		// Filled from mainContext, which the constructor has already set because FXML calls
		// initialize after building the controller.
		choiceBoxCNPJEmitente.setItems(mainContext.getFiliais());
		// The first filial is chosen; with none in the context nothing is, and validarCampos asks for it.
		choiceBoxCNPJEmitente.getSelectionModel().selectFirst();
		choiceBoxUFEmitente.setItems(cmbUF);
		// Defaults: the first UF in enum order, the first model listed, and the latest year, which
		// is the current one.
		choiceBoxUFEmitente.setValue(cmbUF.get(0));
		choiceBoxModelo.setItems(cmbModelo);
		choiceBoxModelo.setValue(cmbModelo.get(0));
		choiceBoxAno.setItems(cmbAno);
		choiceBoxAno.setValue(cmbAno.get(cmbAno.size() - 1));
		choiceBoxTpAmb.setItems(cmbTipoAmbiente);
		choiceBoxTpAmb.setValue(TIPO_AMBIENTE.PRODUCAO.getTexto());

		MaskFieldUtil.numericField(tfSerie);
		MaskFieldUtil.numericField(tfNumeroInicial);
		MaskFieldUtil.numericField(tfNumeroFinal);
		MaskFieldUtil.maxField(tfSerie, TAMANHO_MAXIMO_SERIE);
		MaskFieldUtil.maxField(tfNumeroInicial, TAMANHO_MAXIMO_NUMERO);
		MaskFieldUtil.maxField(tfNumeroFinal, TAMANHO_MAXIMO_NUMERO);
		MaskFieldUtil.maxField(taJustificativaInutilizacao, TAMANHO_MAXIMO_JUSTIFICATIVA);

		// The counter starts at the maximum, and the key handler registered next updates it.
		caracteresRestantes.setText(TAMANHO_MAXIMO_JUSTIFICATIVA.toString());
		imprimeCaracteresRestantes();
	}

	private List<String> getUFs() {
		List<String> ufsEmitente = new ArrayList<>();
		for (UF ufEmitente : UF.values()) {
			ufsEmitente.add(ufEmitente.getSigla());
		}
		return ufsEmitente;
	}

	/**
	 * Only models whose isModeloComDestinatario is true are offered.
	 */
	private List<String> getModelos() {
		List<String> modelos = new ArrayList<>();
		for (MODELO_ME mod : MODELO_ME.values()) {
			if (mod.isModeloComDestinatario()) {
				modelos.add(mod.getDescricao());
			}
		}
		return modelos;
	}

	/**
	 * Lists every year from ANO_INICIAL up to the current one, e.g. in 2010 it yields "2008",
	 * "2009", "2010".
	 */
	private List<String> getAnos() {
		List<String> anos = new ArrayList<>();
		int anoAtual = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = ANO_INICIAL; i <= anoAtual; i++) {
			anos.add(Integer.toString(i));
		}
		return anos;
	}

	private List<String> getTiposAmbiente() {
		List<String> tiposAmbiente = new ArrayList<>();
		for (TIPO_AMBIENTE tipoAmbiente : TIPO_AMBIENTE.values()) {
			tiposAmbiente.add(tipoAmbiente.getTexto());
		}
		return tiposAmbiente;
	}

	private void imprimeCaracteresRestantes() {
		// Updates on key release: with 20 characters typed the label shows 235. Text changed
		// without a key release, such as a mouse paste, shows only after the next key release.
		taJustificativaInutilizacao.setOnKeyReleased(e -> {
			int caracteresDigitados = taJustificativaInutilizacao.getLength();
			int caractRestantes = TAMANHO_MAXIMO_JUSTIFICATIVA - caracteresDigitados;
			caracteresRestantes.setText(Integer.toString(caractRestantes));
		});
	}

	@FXML
	public void handleGerarInutilizacao(ActionEvent event) {
		// When validation fails the stage stays open with the input kept.
		if (validarCampos()) {
			EInutilizacao inut = getInutilizacao();
			if (InutilizacaoXmlOobj.inutilizar(inut)) {
				Mensagem.sucesso(MENSAGEM_SUCESSO);
				stage.hide();
				removerIconInutilizacao();
			} else {
				Mensagem.erro("Erro ao gerar arquivo de inutilização");
			}
		}
		event.consume();
	}

	private void removerIconInutilizacao() {
		SystemTray.getSystemTray().remove(trayIcon);
	}

	/**
	 * Runs only after validarCampos; the numeric masks and the blank checks leave text that
	 * Integer.valueOf can parse, e.g. series "1" with range 10 to 20. The version is the latest
	 * for the chosen model and the INUTILIZACAO operation.
	 */
	private EInutilizacao getInutilizacao() {
		EInutilizacao inut = new EInutilizacao();
		String cnpj = choiceBoxCNPJEmitente.getValue().getCnpj();
		inut.setCnpjEmit(new UCpfCnpj(cnpj));
		inut.setAno(Integer.parseInt(choiceBoxAno.getValue()));
		inut.setModelo(MODELO_ME.fromDescricao(choiceBoxModelo.getValue()));
		inut.setUf(UF.fromSigla(choiceBoxUFEmitente.getValue()));
		inut.setTpAmb(TIPO_AMBIENTE.fromText(choiceBoxTpAmb.getValue()));

		String versao = VERSAO_ME.getUltimaVersao(MODELO_ME.fromDescricao(choiceBoxModelo.getValue()), OPERACAO.INUTILIZACAO)
				.getVersao();
		inut.setVersao(versao);

		inut.setJustificativa(taJustificativaInutilizacao.getText());
		inut.setSerie(Integer.valueOf(tfSerie.getText()));
		inut.setNIni(Integer.valueOf(tfNumeroInicial.getText()));
		inut.setNFim(Integer.valueOf(tfNumeroFinal.getText()));

		return inut;
	}

	/**
	 * Every check runs and shows its own message instead of stopping at the first; a blank
	 * justification therefore raises both the empty-field and the minimum-length message.
	 */
	private boolean validarCampos() {
		boolean result = true;
		if (choiceBoxCNPJEmitente.getValue() == null) {
			Mensagem.validacao(MaskFieldUtil.textEmptyField("Emitente"), "Ops! Campo obrigatório não preenchido!");
			result = false;
		}
		if (StringUtils.isBlank(tfSerie.getText())) {
			Mensagem.validacao(MaskFieldUtil.textEmptyField("Série"), "Ops! Campo obrigatório não preenchido!");
			result = false;
		}

		if (StringUtils.isBlank(tfNumeroInicial.getText())) {
			Mensagem.validacao(MaskFieldUtil.textEmptyField("Número Inicial"), "Ops! Campo obrigatório não preenchido!");
			result = false;
		}

		if (StringUtils.isBlank(tfNumeroFinal.getText())) {
			Mensagem.validacao(MaskFieldUtil.textEmptyField("Número Final"), "Ops! Campo obrigatório não preenchido!");
			result = false;
		}

		if (StringUtils.isBlank(taJustificativaInutilizacao.getText())) {
			Mensagem.validacao(MaskFieldUtil.textEmptyField("Justificativa"), "Ops! Campo obrigatório não preenchido!");
			result = false;
		}

		// Length counts every character, whitespace included.
		if (taJustificativaInutilizacao.getLength() < TAMANHO_MINIMO_JUSTIFICATIVA) {
			Mensagem.validacao("A Justificativa deve conter pelo menos " + TAMANHO_MINIMO_JUSTIFICATIVA + " caracteres.",
					"Justificativa Inválida");
			result = false;
		}

		return result;
	}

	public void setStage(Stage stage, TrayIcon trayIcon) {
		this.stage = stage;
		this.trayIcon = trayIcon;
	}

}
