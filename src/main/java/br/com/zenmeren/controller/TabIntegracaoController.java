/*
 * Backs a JavaFX settings tab that picks one of four integration options (DLL, local HTTP, socket,
 * file folder) and edits the settings for that option. The constructor takes the data directory
 * and the MTPConfig from the MainContext preferences. FXML then calls initialize, which installs
 * field masks, loads values from MTPConfig and two properties files, and only then attaches the
 * listeners that show or hide panes. validar checks required fields, and salvar writes the form
 * back into MTPConfig and, for the DLL option, into files in the data directory. Listeners on each
 * model's emission property decide which integration options are offered.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.enums.ImplementacaoIntegradorHttpType;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.me.util.PreferencesUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.ModelosAtivos;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Implements TabConfig through validar and salvar, and ModelosAtivos through
 * getModelosDisponiveis, whose six models also drive the listeners set up in configurarEventos.
 */
public class TabIntegracaoController implements TabConfig, ModelosAtivos {

	private static final Logger LOG = Logger.getLogger(TabIntegracaoController.class);

	/**
	 * Maximum character counts passed to MaskFieldUtil.maxField in initialize, for the scan
	 * interval, PDV id and series fields.
	 */
	private static final int TAMANHO_MAXIMO_INTERVALO_VARREDURA = 5;
	private static final int TAMANHO_MAXIMO_ID_PDV = 3;
	private static final int TAMANHO_MAXIMO_SERIE = 3;

	/**
	 * File name used in two places: in the data directory, where the one-PDV DLL settings are read
	 * and written, and inside the jar, for the copy the download button exports.
	 */
	private static final String CONFIGURACAO_DLL = "configuracaodll.properties";
	/**
	 * Name of the payment mapping file in the data directory. Its content fills taPagamento, and
	 * salvarPagamento writes the area's text back to it.
	 */
	private static final String MAPEAMENTO_PAGAMENTO = "mapeamentopagamento.properties";
	/**
	 * Keys shared by inicializarCampos, which reads them with an empty default, and
	 * salvarConfiguracaoDll, which writes them. Renaming one breaks the round trip between save
	 * and load.
	 */
	private static final String PROPERTIE_CNPJ_EMITENTE = "emitCpfCnpj";
	private static final String PROPERTIE_ID_PDV = "idPDV";
	private static final String PROPERTIE_SERIE = "serie";
	/**
	 * Separators used to build configuracaodll.properties line by line in salvarConfiguracaoDll.
	 */
	private static final String IGUAL = "=";
	private static final String ENTER = "\n";

	@FXML
	protected CheckBox cbProcessarRecursivamente;

	@FXML
	protected CheckBox cbRemoverAcentuacao;

	@FXML
	protected CheckBox cbHabilitarHttps;

	@FXML
	protected CheckBox cbHabilitarHttps2;
	
	@FXML
	protected RadioButton rbIntegracaoArquivo;

	@FXML
	protected RadioButton rbIntegracaoDLL;

	@FXML
	protected RadioButton rbIntegracaoSocket;
	
	@FXML
	protected RadioButton rbIntegracaoHttpLocal;

	@FXML
	protected RadioButton rbConfigurarVariosPDVs;

	@FXML
	protected RadioButton rbConfigurarUmPDV;

	@FXML
	protected TextField tfDiretorioEntrada;

	@FXML
	protected TextField tfDiretorioRetorno;

	@FXML
	protected TextField tfIntervaloVarredura;

	@FXML
	protected TextField tfCnpjEmitente;

	@FXML
	protected TextField tfIdPDV;

	@FXML
	protected TextField tfSerie;
	
	@FXML
	protected TextField tfTimeOut;
	
	@FXML
	protected TextArea taPagamento;

	@FXML
	protected Button btnSelecionarDiretorioEntrada;

	@FXML
	protected Button btnSelecionarDiretorioRetorno;

	@FXML
	protected Button btnAumentarIntervaloVarredura;

	@FXML
	protected Button btnDiminuirIntervaloVarredura;

	@FXML
	protected Button btnDownloadConfiguracao;

	@FXML
	protected ChoiceBox<String> choiceBoxCodificacaoArquivo;

	@FXML
	protected VBox vBoxIntegracao;

	@FXML
	protected VBox vBoxIntegracaoViaDLL;

	@FXML
	protected VBox vBoxIntegracaoViaArquivo;

	@FXML
	protected VBox vBoxConfiguracaoIntegracaoDLL;

	@FXML
	protected VBox vBoxGeralUmPDV;

	@FXML
	protected VBox vBoxConfiguracaoIntegracaoArquivo;

	@FXML
	protected VBox vBoxConfigurarUmPDV;

	@FXML
	protected VBox vBoxGeralVariosPDVs;

	@FXML
	protected VBox vBoxConfigurarVariosPDVs;

	@FXML
	protected VBox vBoxMapearPagamento;
	
	@FXML
	protected ToggleGroup groupIntegracao;
	
	@FXML
	protected VBox vBoxIntegracaoHttp;
	
	@FXML
	protected VBox vBoxConfiguracaoIntegracaoHttp;
	
	@FXML
	protected VBox vBoxIntegracaoSocket;
	
	@FXML
	protected VBox vBoxConfiguracaoIntegracaoSocket;
	
	@FXML
	protected TextField tfSocketPort;
	
	@FXML
	protected TextField tfSocketTimeOut;
	
	@FXML
	protected ChoiceBox<ImplementacaoIntegradorHttpType> choiceBoxImplementacaoIntegracaoHttp;
	
	@FXML
	protected VBox vBoxConfiguracaoIntegracaoHttpV2;
	
	@FXML
	protected VBox vBoxConfiguracaoIntegracaoHttpV2Autenticacao;
	
	@FXML
	protected CheckBox cbHabilitarAutenticacaoHttpV2;
	
	@FXML
	protected TextField integradorHttpV2AuthHeader;
	
	@FXML
	protected TextField integradorHttpV2AuthToken;
	
	@FXML
	protected TextField integradorHttpV2Porta;

	/**
	 * Set once in the constructor. Every file read and write in this class resolves against
	 * dataDir, and every load and save of settings goes through config.
	 */
	private File dataDir;
	private MTPConfig config;
	private MainContext mainContext;
	/**
	 * Scratch value for the interval buttons. It is re-read from the text field on each click, so
	 * it carries no state between clicks.
	 */
	private Integer intervaloVarredura;

	/**
	 * Built during field initialization, before the constructor body runs. This works because
	 * getCodificacoes and getIntegracaoHttpImplementacoes read no instance fields.
	 */
	private ObservableList<String> cmbIntegracaoCodificacao = FXCollections
			.observableList(this.getCodificacoes());
	
	  private ObservableList<ImplementacaoIntegradorHttpType> cmbImplementacaoIntegracaoHttp = FXCollections
		        .observableList(this.getIntegracaoHttpImplementacoes());

	/**
	 * Touches no FXML field, since JavaFX injects those after construction and before initialize.
	 * mainContext is kept for the model listeners registered in configurarEventos.
	 */
	public TabIntegracaoController(MainContext mainContext) {
		PreferencesUtil prefUtil = mainContext.getPrefUtil();
		this.dataDir = prefUtil.getDataDir();
		this.config = prefUtil.getConfigPreferenciasPadrao();
		this.mainContext = mainContext;
	}

	@FXML
	public void initialize() {
		// The series and PDV id fields accept digits only, at most 3 each. The interval field
		// allows up to 5 digits, and the timeout field has no length cap.
		MaskFieldUtil.cnpjField(this.tfCnpjEmitente);
		MaskFieldUtil.numericField(this.tfIdPDV);
		MaskFieldUtil.maxField(tfIdPDV, TAMANHO_MAXIMO_ID_PDV);

		MaskFieldUtil.numericField(this.tfSerie);
		MaskFieldUtil.maxField(tfSerie, TAMANHO_MAXIMO_SERIE);

		MaskFieldUtil.numericField(this.tfTimeOut);
		MaskFieldUtil.numericField(this.tfIntervaloVarredura);
		MaskFieldUtil.maxField(tfIntervaloVarredura, TAMANHO_MAXIMO_INTERVALO_VARREDURA);

		// Values are loaded and panes laid out before any listener is attached, so setting the
		// controls here runs none of the handlers registered below. For that reason
		// inicializarCampos calls the exibir methods itself.
		this.inicializarCampos();

		this.radioButtonIntegracaoDLL();
		this.radioButtonIntegracaoHTTPLocal();
		this.radioButtonIntegracaoArquivo();
		this.radioButtonIntegracaoSocket();
		this.radioButtonConfigurarUmPdv();
		this.radioButtonConfigurarVariosPdvs();
		this.buttonDownloadConfiguracao();
		this.buttonSelecionarDiretorioEntrada();
		this.buttonSelecionarDiretorioRetorno();
		this.aumentaOuDiminuiIntervaloVarredura();
		this.checkBoxHabilitarHttps();
		this.checkBoxHabilitarHttps2();
		this.choiceBoxImplementacaoIntegracaoHttpHandler();
		this.checkBoxHabilitarAutenticacaoHttpV2();
		// Registered last. It reacts to later model changes, not to the state at load time.
		this.configurarEventos();
	}

	/**
	 * The checks run in a fixed order. HTTP local is also the result when no button is selected,
	 * so with no saved option the HTTP pane is shown.
	 */
	private OpcaoIntegracaoSelecionada retornarOpcaoIntegracaoSelecionada() {
		if (this.rbIntegracaoDLL.isSelected()) {
			return OpcaoIntegracaoSelecionada.INTEGRACAO_VIA_DLL;
		} else if (this.rbIntegracaoArquivo.isSelected()) {
			return OpcaoIntegracaoSelecionada.INTEGRACAO_VIA_ARQUIVO;
		} else if (this.rbIntegracaoSocket.isSelected()) {
			return OpcaoIntegracaoSelecionada.INTEGRACAO_VIA_SOCKET;
		} 
		return OpcaoIntegracaoSelecionada.INTEGRACAO_VIA_HTTP_LOCAL;
	}

	private void inicializarCampos() {

		final boolean integradorSocketAtivo = this.config.getBoolean(MTP_KEYS.INTEGRADOR_SOCKET_ATIVO);
		this.rbIntegracaoSocket.setSelected(integradorSocketAtivo);
		
		int socketPort = this.config.getInt(MTP_KEYS.INTEGRADOR_SOCKET_PORTA);
		this.tfSocketPort.setText(Integer.toString(socketPort));
		
		int socketTimeout = this.config.getInt(MTP_KEYS.INTEGRADOR_SOCKET_TIMEOUT);
		this.tfSocketTimeOut.setText(Integer.toString(socketTimeout));

		
		final boolean integradorHttpAtivo = this.config.getBoolean(MTP_KEYS.INTEGRADOR_HTTP_ATIVO);
		// DLL is selected only when INTEGRADOR_ATIVO is true and INTEGRADOR_HTTP_ATIVO is false,
		// because salvarAtivacaoIntegrador sets INTEGRADOR_ATIVO for HTTP local too. For example,
		// a saved HTTP local choice has both keys true, so the DLL button stays off and the HTTP
		// button is set.
		this.rbIntegracaoDLL.setSelected(this.config.getBoolean(MTP_KEYS.INTEGRADOR_ATIVO) && !integradorHttpAtivo);

		// Both HTTPS boxes start from the one key. salvar writes that key from cbHabilitarHttps
		// for DLL and from cbHabilitarHttps2 for HTTP local.
		final boolean utilizaHttps = this.config.getBoolean(MTP_KEYS.INTEGRADOR_UTILIZA_HTTPS);
		this.cbHabilitarHttps.setSelected(utilizaHttps);
		this.cbHabilitarHttps2.setSelected(utilizaHttps);

		this.rbIntegracaoArquivo.setSelected(this.config.getBoolean(MTP_KEYS.ATIVAR_INTEGRACAO_VIA_ARQUIVO));
		this.rbIntegracaoHttpLocal.setSelected(integradorHttpAtivo);
		// Lays out the panes directly, since the radio listeners are not attached yet.
		this.exibirConfiguracaoIntegracaoSelecionada(this.retornarOpcaoIntegracaoSelecionada());

		this.rbConfigurarUmPDV.setSelected(this.config.getBoolean(MTP_KEYS.CONFIGURACAO_MICROS_UM_PDV));
		this.rbConfigurarVariosPDVs.setSelected(this.config.getBoolean(MTP_KEYS.CONFIGURACAO_MICROS_VARIOS_PDVS));
		// If the one-PDV flag is false, the several-PDV layout is shown whatever the several-PDV
		// flag says.
		this.exibirConfiguracaoUmPdvOuVariosPdvs(this.rbConfigurarUmPDV.isSelected());

		// An IOException from either file aborts the rest of this block, so a failure on the DLL
		// file also leaves the payment mapping unloaded. The error is logged and shown, and
		// loading continues after the block.
		try {
			File fileConfiguracaoDll = new File(this.dataDir, CONFIGURACAO_DLL);
			String conteudoConfiguracaoDll = Arquivo.getConteudos(fileConfiguracaoDll);
			Properties configDll = new Properties();
			configDll.load(new StringReader(conteudoConfiguracaoDll));
			// Missing keys give empty fields rather than null.
			this.tfCnpjEmitente.setText(configDll.getProperty(PROPERTIE_CNPJ_EMITENTE, ""));
			this.tfSerie.setText(configDll.getProperty(PROPERTIE_SERIE, ""));
			this.tfIdPDV.setText(configDll.getProperty(PROPERTIE_ID_PDV, ""));

			File fileMapeamentoPagamento = new File(this.dataDir, MAPEAMENTO_PAGAMENTO);
			String conteudoMapeamentoPagamento = Arquivo.getConteudos(fileMapeamentoPagamento);
			this.taPagamento.setText(conteudoMapeamentoPagamento);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			Mensagem.erro(e.getMessage());
		}

		this.tfDiretorioEntrada.setText(this.config.getString(MTP_KEYS.PASTA_ENTRADA));
		this.tfDiretorioRetorno.setText(this.config.getString(MTP_KEYS.PASTA_SAIDA));
		this.cbProcessarRecursivamente.setSelected(this.config.getBoolean(MTP_KEYS.PASTA_ENTRADA_LER_RECURSIVAMENTE));
		
		this.choiceBoxCodificacaoArquivo.setItems(this.cmbIntegracaoCodificacao);
		this.cbRemoverAcentuacao.setSelected(this.config.getBoolean(MOTOR_KEYS.CONV_OOBJ_REMOVER_ACENTUACAO));
		this.choiceBoxCodificacaoArquivo.setValue(this.config.getString(MTP_KEYS.INTEGRACAO_CODIFICACAO));
		
		this.tfIntervaloVarredura.setText(this.config.getString(MTP_KEYS.PASTA_ENTRADA_INTERVALO_MS));
		this.tfTimeOut.setText(this.config.getString(MTP_KEYS.INTEGRADOR_TIMEOUT));
		
		this.choiceBoxImplementacaoIntegracaoHttp.setItems(this.cmbImplementacaoIntegracaoHttp);
		String tipoIntegracaoHttp = this.config.getString(MTP_KEYS.INTEGRADOR_HTTP_TIPO);
		// fromValue turns the saved type string back into the enum, and the V2 pane is shown or
		// hidden for that type right away.
		this.choiceBoxImplementacaoIntegracaoHttp.setValue(ImplementacaoIntegradorHttpType.fromValue(tipoIntegracaoHttp));
		this.exibirOpcoesIntegracaoHttpV2(this.choiceBoxImplementacaoIntegracaoHttp.getValue());
			
		final String authHeader = this.config.getString(MTP_KEYS.INTEGRADOR_HTTP_V2_AUTH_HEADER);
		final String authToken = this.config.getString(MTP_KEYS.INTEGRADOR_HTTP_V2_AUTH_HEADER_VALUE);
		final String porta = this.config.getString(MTP_KEYS.INTEGRADOR_PORTA);
		this.integradorHttpV2AuthHeader.setText(authHeader);
		this.integradorHttpV2AuthToken.setText(authToken);
		this.integradorHttpV2Porta.setText(porta);
		
		// The authentication box starts checked only when header and token are both non-blank.
		// When the box is off, salvar stores an empty token, so an unchecked save reloads as
		// unchecked.
		boolean isAutenticacaoV2 = !StringUtils.isAnyBlank(authHeader, authToken);
		this.cbHabilitarAutenticacaoHttpV2.setSelected(isAutenticacaoV2);
		this.exibirOpcoesIntegracaoHttpV2Autenticacao(this.cbHabilitarAutenticacaoHttpV2.isSelected());
	}

	private void buttonSelecionarDiretorioEntrada() {
		this.btnSelecionarDiretorioEntrada.setOnAction(e -> FieldsUtil.directoryChooser(tfDiretorioEntrada));
	}

	private void buttonDownloadConfiguracao() {
		// Exports the configuracaodll.properties bundled in the jar, read as UTF-8, to a folder
		// the user picks. Cancelling the dialog returns null and nothing is written; the dialog
		// has no owner window.
		this.btnDownloadConfiguracao.setOnAction(e -> {
			DirectoryChooser directoryChooser = new DirectoryChooser();
			File selectedDirectory = directoryChooser.showDialog(null);
			if (selectedDirectory != null) {
				try {
					InputStream is = Arquivo.getInputStreamArquivoEmJar(CONFIGURACAO_DLL);
					String conteudoConfiguracaoDll = Arquivo.getConteudos(is, "UTF-8");
					String diretorioEscolhido = selectedDirectory.getAbsolutePath();
					File file = new File(diretorioEscolhido, CONFIGURACAO_DLL);
					FieldsUtil.salvarArquivo(file, conteudoConfiguracaoDll);
					Mensagem.sucesso("O arquivo " + CONFIGURACAO_DLL + " foi salvo com sucesso no caminho: " + diretorioEscolhido);
				} catch (IOException e1) {
					LOG.error(e1.getMessage(), e1);
					Mensagem.erro(e1.getMessage());
				}
			}
		});
	}

	private void buttonSelecionarDiretorioRetorno() {
		this.btnSelecionarDiretorioRetorno.setOnAction(e -> FieldsUtil.directoryChooser(tfDiretorioRetorno));
	}

	private void radioButtonIntegracaoDLL() {
		// armedProperty changes on press and again on release, so this handler runs for both.
		// newValue is ignored, and exibirConfiguracaoIntegracaoSelecionada selects the button
		// itself, so the pane switches as soon as the button is pressed.
		this.rbIntegracaoDLL.armedProperty().addListener((observable, oldValue, newValue) -> {
			this.exibirConfiguracaoIntegracaoSelecionada(OpcaoIntegracaoSelecionada.INTEGRACAO_VIA_DLL);
		});
	}

	private void radioButtonIntegracaoSocket() {
		this.rbIntegracaoSocket.armedProperty().addListener((observable, oldValue, newValue) -> {
			this.exibirConfiguracaoIntegracaoSelecionada(OpcaoIntegracaoSelecionada.INTEGRACAO_VIA_SOCKET);
		});
	}
	
	private void radioButtonIntegracaoHTTPLocal() {
		this.rbIntegracaoHttpLocal.armedProperty().addListener((observable, oldValue, newValue) -> {
			this.exibirConfiguracaoIntegracaoSelecionada(OpcaoIntegracaoSelecionada.INTEGRACAO_VIA_HTTP_LOCAL);
		});
	}
	
	private void choiceBoxImplementacaoIntegracaoHttpHandler() {
		// The new index is used to look up the item in the list. Only SOVOS_V3 then shows the V2
		// pane.
		this.choiceBoxImplementacaoIntegracaoHttp.getSelectionModel().selectedIndexProperty().addListener((observable,
		      oldValue, newValue) -> {
		        ImplementacaoIntegradorHttpType selected = this.choiceBoxImplementacaoIntegracaoHttp.getItems().get(newValue.intValue());
		        this.exibirOpcoesIntegracaoHttpV2(selected);
		      });
		  }

	private void exibirOpcoesIntegracaoHttpV2(final ImplementacaoIntegradorHttpType implementacaoIntegradorHttpType) {
		// A null type fails the equals test, so the V2 pane is removed.
		if(ImplementacaoIntegradorHttpType.SOVOS_V3.equals(implementacaoIntegradorHttpType)) {
			FieldsUtil.adicionarPane(this.vBoxConfiguracaoIntegracaoHttp, this.vBoxConfiguracaoIntegracaoHttpV2);
		}else {
			FieldsUtil.removerPane(this.vBoxConfiguracaoIntegracaoHttp, this.vBoxConfiguracaoIntegracaoHttpV2);
		}
	}
	
	private void checkBoxHabilitarAutenticacaoHttpV2()  {
		// Reads the box again instead of using newValue; both hold the same state here.
		this.cbHabilitarAutenticacaoHttpV2.selectedProperty().addListener((observable, oldValue, newValue) -> {
			this.exibirOpcoesIntegracaoHttpV2Autenticacao(this.cbHabilitarAutenticacaoHttpV2.isSelected());
			});
	}
	
	/**
	 * The authentication pane sits inside the V2 pane, so it is visible only when both are added.
	 */
	private void exibirOpcoesIntegracaoHttpV2Autenticacao(Boolean isAtivo) {
		if(isAtivo) {
			FieldsUtil.adicionarPane(this.vBoxConfiguracaoIntegracaoHttpV2, this.vBoxConfiguracaoIntegracaoHttpV2Autenticacao);
		}else {
			FieldsUtil.removerPane(this.vBoxConfiguracaoIntegracaoHttpV2, this.vBoxConfiguracaoIntegracaoHttpV2Autenticacao);
		}
	}
	
	private void radioButtonIntegracaoArquivo() {
		this.rbIntegracaoArquivo.armedProperty().addListener((observable, oldValue, newValue) -> {
			this.exibirConfiguracaoIntegracaoSelecionada(OpcaoIntegracaoSelecionada.INTEGRACAO_VIA_ARQUIVO);
		});

	}

	private void radioButtonConfigurarUmPdv() {
		// Both PDV listeners pass the state of rbConfigurarUmPDV, so the layout follows that one
		// button whichever of the two changed.
		this.rbConfigurarUmPDV.selectedProperty().addListener((observable, oldValue, newValue) -> {
			this.exibirConfiguracaoUmPdvOuVariosPdvs(this.rbConfigurarUmPDV.isSelected());
		});
	}

	private void radioButtonConfigurarVariosPdvs() {
		this.rbConfigurarVariosPDVs.selectedProperty().addListener((observable, oldValue, newValue) -> {
			this.exibirConfiguracaoUmPdvOuVariosPdvs(this.rbConfigurarUmPDV.isSelected());
		});
	}

	/**
	 * Both checkboxes hold the same config key, INTEGRADOR_UTILIZA_HTTPS, so each one mirrors the
	 * other. The handler runs on each change of the selection.
	 */
	private void checkBoxHabilitarHttps() {
		this.cbHabilitarHttps.selectedProperty().addListener((observable, oldValue, newValue) -> {
			this.cbHabilitarHttps2.setSelected(this.cbHabilitarHttps.isSelected());
		});
	}
	
	private void checkBoxHabilitarHttps2() {
		this.cbHabilitarHttps2.selectedProperty().addListener((observable, oldValue, newValue) -> {
			// Setting a JavaFX property to the value it already holds fires no change. This stops
			// the two mirror listeners from calling each other endlessly.
			this.cbHabilitarHttps.setSelected(this.cbHabilitarHttps2.isSelected());
		});
	}

	private void aumentaOuDiminuiIntervaloVarredura() {
		this.btnAumentarIntervaloVarredura.setOnAction(e -> this.aumentarIntervaloVarredura());
		this.btnDiminuirIntervaloVarredura.setOnAction(e -> this.diminuirIntervaloVarredura());

	}

	/**
	 * An empty field counts as 0. The masks allow only digits, up to 5 characters.
	 */
	private void aumentarIntervaloVarredura() {
		// Example: text "250" becomes "251".
		this.intervaloVarredura = NumberUtils.toInt(this.tfIntervaloVarredura.getText());
		this.intervaloVarredura++;
		this.tfIntervaloVarredura.setText(this.intervaloVarredura.toString());
	}

	private void diminuirIntervaloVarredura() {
		// Example: text "250" becomes "249".
		this.intervaloVarredura = NumberUtils.toInt(this.tfIntervaloVarredura.getText());
		this.intervaloVarredura--;
		this.tfIntervaloVarredura.setText(this.intervaloVarredura.toString());
	}

	private void exibirConfiguracaoIntegracaoSelecionada(OpcaoIntegracaoSelecionada opcaoSelecionada) {
		// Each case selects its own radio button, removes the other three configuration panes and
		// adds its own. This method therefore leaves only the chosen configuration pane in place.
		switch (opcaoSelecionada) {
			case INTEGRACAO_VIA_DLL:
				this.rbIntegracaoDLL.setSelected(true);
				FieldsUtil.removerPane(this.vBoxIntegracaoViaArquivo, this.vBoxConfiguracaoIntegracaoArquivo);
				FieldsUtil.removerPane(this.vBoxIntegracaoHttp, this.vBoxConfiguracaoIntegracaoHttp);
				FieldsUtil.removerPane(this.vBoxIntegracaoSocket, this.vBoxConfiguracaoIntegracaoSocket);
				FieldsUtil.adicionarPane(this.vBoxIntegracaoViaDLL, this.vBoxConfiguracaoIntegracaoDLL);
				break;
			case INTEGRACAO_VIA_HTTP_LOCAL:
				this.rbIntegracaoHttpLocal.setSelected(true);
				FieldsUtil.removerPane(this.vBoxIntegracaoViaArquivo, this.vBoxConfiguracaoIntegracaoArquivo);
				FieldsUtil.removerPane(this.vBoxIntegracaoViaDLL, this.vBoxConfiguracaoIntegracaoDLL);
				FieldsUtil.removerPane(this.vBoxIntegracaoSocket, this.vBoxConfiguracaoIntegracaoSocket);
				FieldsUtil.adicionarPane(this.vBoxIntegracaoHttp, this.vBoxConfiguracaoIntegracaoHttp);
				break;
			case INTEGRACAO_VIA_ARQUIVO:
				this.rbIntegracaoArquivo.setSelected(true);
				FieldsUtil.removerPane(this.vBoxIntegracaoViaDLL, this.vBoxConfiguracaoIntegracaoDLL);
				FieldsUtil.removerPane(this.vBoxIntegracaoHttp, this.vBoxConfiguracaoIntegracaoHttp);
				FieldsUtil.removerPane(this.vBoxIntegracaoSocket, this.vBoxConfiguracaoIntegracaoSocket);
				FieldsUtil.adicionarPane(this.vBoxIntegracaoViaArquivo, this.vBoxConfiguracaoIntegracaoArquivo);
				// Only the file case re-runs the model checks that decide whether the DLL, HTTP
				// and socket containers are offered.
				this.exibirIntegracaoViaDLL();
				this.exibirIntegracaoViaHTTP();
				this.exibirIntegracaoViaSocket();
				break;
			case INTEGRACAO_VIA_SOCKET:
				this.rbIntegracaoSocket.setSelected(true);
				FieldsUtil.removerPane(this.vBoxIntegracaoViaDLL, this.vBoxConfiguracaoIntegracaoDLL);
				FieldsUtil.removerPane(this.vBoxIntegracaoHttp, this.vBoxConfiguracaoIntegracaoHttp);
				FieldsUtil.removerPane(this.vBoxIntegracaoViaArquivo, this.vBoxConfiguracaoIntegracaoArquivo);
				FieldsUtil.adicionarPane(this.vBoxIntegracaoSocket, this.vBoxConfiguracaoIntegracaoSocket);
				break;
		}
	}

	private void exibirConfiguracaoUmPdvOuVariosPdvs(boolean exibirConfiguracaoUmPdv) {
		// The same vBoxMapearPagamento is placed in whichever PDV pane is shown, so one text area
		// serves both layouts.
		if (exibirConfiguracaoUmPdv) {
			FieldsUtil.removerPane(this.vBoxGeralVariosPDVs, this.vBoxConfigurarVariosPDVs);
			FieldsUtil.adicionarPane(this.vBoxGeralUmPDV, this.vBoxConfigurarUmPDV);
			FieldsUtil.adicionarPane(this.vBoxConfigurarUmPDV, this.vBoxMapearPagamento);
		} else {
			FieldsUtil.removerPane(this.vBoxGeralUmPDV, this.vBoxConfigurarUmPDV);
			FieldsUtil.adicionarPane(this.vBoxGeralVariosPDVs, this.vBoxConfigurarVariosPDVs);
			FieldsUtil.adicionarPane(this.vBoxConfigurarVariosPDVs, this.vBoxMapearPagamento);
		}
	}

	private List<String> getCodificacoes() {
		// Charset.availableCharsets returns a sorted map, so the list is in canonical-name order.
		Set<String> charsets = Charset.availableCharsets().keySet();
		return new ArrayList<>(charsets);
	}
	
	private List<ImplementacaoIntegradorHttpType> getIntegracaoHttpImplementacoes() {
		// Lists every enum constant in declaration order.
		return Arrays.asList(ImplementacaoIntegradorHttpType.values());
	}

	@Override
	public void salvar() {

		// Written first and for every option, so the two activation flags always follow the radio
		// buttons.
		this.salvarAtivacaoIntegrador();

		if (this.rbIntegracaoDLL.isSelected()) {
			// The port written here is decided again further down by the SOVOS_V3 check, which
			// runs for every option.
			this.config.setProperty(MTP_KEYS.INTEGRADOR_PORTA, MTP_KEYS.INTEGRADOR_PORTA.getValorDefault());
			this.config.setProperty(MTP_KEYS.INTEGRADOR_THREADS_REST, MTP_KEYS.INTEGRADOR_THREADS_REST.getValorDefault());
			this.config.setProperty(MTP_KEYS.INTEGRADOR_THREADS_PASTA, MTP_KEYS.INTEGRADOR_THREADS_PASTA.getValorDefault());

			// One PDV writes configuracaodll.properties and the payment file. Several PDVs write
			// only the payment file. With neither checked, no file is written.
			if (this.rbConfigurarUmPDV.isSelected()) {
				this.salvarConfiguracaoDll();
				this.salvarPagamento();
			} else if (this.rbConfigurarVariosPDVs.isSelected()) {
				this.salvarPagamento();
			}

			// The PDV mode flags are saved only while DLL is selected.
			this.config.setProperty(MTP_KEYS.CONFIGURACAO_MICROS_UM_PDV, this.rbConfigurarUmPDV.isSelected());
			this.config.setProperty(MTP_KEYS.CONFIGURACAO_MICROS_VARIOS_PDVS, this.rbConfigurarVariosPDVs.isSelected());
			this.config.setProperty(MTP_KEYS.INTEGRADOR_UTILIZA_HTTPS, this.cbHabilitarHttps.isSelected());
		}
		else if(this.rbIntegracaoHttpLocal.isSelected()){
			
			// The timeout text is stored as typed. setV2TimeoutProperties parses it separately at
			// the end of salvar.
			this.config.setProperty(MTP_KEYS.INTEGRADOR_TIMEOUT, this.tfTimeOut.getText());
			this.config.setProperty(MTP_KEYS.INTEGRADOR_UTILIZA_HTTPS, this.cbHabilitarHttps2.isSelected());
		}
		else if(this.rbIntegracaoSocket.isSelected()){
			// The socket port and timeout are written only while socket is selected. Choosing
			// another option leaves them as they were.
			this.config.setProperty(MTP_KEYS.INTEGRADOR_SOCKET_PORTA, this.tfSocketPort.getText());
			this.config.setProperty(MTP_KEYS.INTEGRADOR_SOCKET_TIMEOUT, this.tfSocketTimeOut.getText());
			
		}
	
		// The settings from here on are written whatever option is chosen.
		this.config.setProperty(MTP_KEYS.INTEGRADOR_SOCKET_ATIVO, this.rbIntegracaoSocket.isSelected());
		this.config.setProperty(MTP_KEYS.ATIVAR_INTEGRACAO_VIA_ARQUIVO, this.rbIntegracaoArquivo.isSelected());
		this.config.setProperty(MTP_KEYS.PASTA_ENTRADA, this.tfDiretorioEntrada.getText());
		this.config.setProperty(MTP_KEYS.PASTA_SAIDA, this.tfDiretorioRetorno.getText());
		this.config.setProperty(MTP_KEYS.PASTA_ENTRADA_LER_RECURSIVAMENTE, this.cbProcessarRecursivamente.isSelected());
		this.config.setProperty(MOTOR_KEYS.CONV_OOBJ_REMOVER_ACENTUACAO, this.cbRemoverAcentuacao.isSelected());
		this.config.setProperty(MTP_KEYS.INTEGRACAO_CODIFICACAO, this.choiceBoxCodificacaoArquivo.getValue());
		this.config.setProperty(MTP_KEYS.PASTA_ENTRADA_INTERVALO_MS, this.tfIntervaloVarredura.getText());
		// The stored value is the type's own string, which fromValue turns back into the enum on
		// load.
		this.config.setProperty(MTP_KEYS.INTEGRADOR_HTTP_TIPO, this.choiceBoxImplementacaoIntegracaoHttp.getValue().getTipoIntegracaoHttp());
		if(ImplementacaoIntegradorHttpType.SOVOS_V3.equals(this.choiceBoxImplementacaoIntegracaoHttp.getValue())) {
			this.config.setProperty(MTP_KEYS.INTEGRADOR_PORTA,this.integradorHttpV2Porta.getText());
		}else {
			this.config.setProperty(MTP_KEYS.INTEGRADOR_PORTA, MTP_KEYS.INTEGRADOR_PORTA.getValorDefault());
		}

		// With authentication off, the header goes back to its default and the token to empty.
		if(this.cbHabilitarAutenticacaoHttpV2.isSelected()) {
			this.config.setProperty(MTP_KEYS.INTEGRADOR_HTTP_V2_AUTH_HEADER, this.integradorHttpV2AuthHeader.getText());
			this.config.setProperty(MTP_KEYS.INTEGRADOR_HTTP_V2_AUTH_HEADER_VALUE, this.integradorHttpV2AuthToken.getText());
		}else {
			this.config.setProperty(MTP_KEYS.INTEGRADOR_HTTP_V2_AUTH_HEADER, MTP_KEYS.INTEGRADOR_HTTP_V2_AUTH_HEADER.getValorDefault());
			this.config.setProperty(MTP_KEYS.INTEGRADOR_HTTP_V2_AUTH_HEADER_VALUE, StringUtils.EMPTY);
		}
		
		// Reads tfTimeOut directly, for every option, not just HTTP local.
		this.setV2TimeoutProperties();
	}

	private void setV2TimeoutProperties() {
		final int timeout;
		try { 
			// Empty or non-numeric text throws here. The error is logged and every V2 retry
			// setting stays unchanged.
			timeout = Integer.parseInt(this.tfTimeOut.getText());
		} catch (Exception e) {
			LOG.error("Houve um erro ao tentar setar as propriedades de timeout da integração V2, os valores não serão alterados.", e);
			return;
		} 
		if(timeout < 0) {
			LOG.warn("Foi informado um valor negativo para o timeout, propriedades de timeout da integração V2 não serão alteradas.");
			return;
		}
		// Zero sets one send attempt and one response attempt and leaves the wait and interval
		// keys as they are.
		if(timeout == 0) {
			LOG.warn("Como o timeout informado foi 0, será setado apenas 1 tentativa para envio e resposta.");
			this.config.setProperty(MTP_KEYS.INTEGRADOR_HTTP_V2_MAXIMO_TENTATIVAS_ENVIO, 1);
			this.config.setProperty(MTP_KEYS.INTEGRADOR_HTTP_V2_MAXIMO_TENTATIVAS_RESPOSTA, 1);
			return;
		}
		// Wait and interval come from config, not from the form. Non-positive values are replaced
		// by their key defaults, which are then written back below.
		long esperaInicial = this.config.getLong(MTP_KEYS.INTEGRADOR_HTTP_V2_TEMPO_ESPERA_MS);
		long intervaloEntreTentativas = this.config.getLong(MTP_KEYS.INTEGRADOR_HTTP_V2_INTERVALO_ENTRE_TENTATIVAS_MS);
		if(esperaInicial <= 0 || intervaloEntreTentativas <= 0) {
			LOG.warn("Valores de espera e intervalo estão inválidos, serão usados os valores padrão.");
			esperaInicial = Long.parseLong(MTP_KEYS.INTEGRADOR_HTTP_V2_TEMPO_ESPERA_MS.getValorDefault()); 
			intervaloEntreTentativas = Long.parseLong(MTP_KEYS.INTEGRADOR_HTTP_V2_INTERVALO_ENTRE_TENTATIVAS_MS.getValorDefault());
		}
		LOG.debug(String.format("Sera calculado o numero de tentativas para envio e resposta da integração V2 com base nos nos valores de timeout:%s s, esperaInicial:%s ms e intervaloEntreTentativas: %s ms", timeout, esperaInicial, intervaloEntreTentativas));
		// Example: 30 s gives 30000 ms. Half is 15000; minus a 1000 ms initial wait leaves 14000;
		// divided by a 2000 ms interval gives 7 attempts. With 31 s, 14500 / 2000 = 7.25, which
		// rounds up to 8.
		final long timeoutMs = (timeout * 1000L);
		// metade do timeout fica para o envio e metade para a resposta
		int numeroTentativas = (int) Math.ceil(((timeoutMs / 2.0) - esperaInicial) / intervaloEntreTentativas);
		// A result below 1 is raised to 1. This happens when the initial wait uses up half of the
		// timeout or more.
		if(numeroTentativas < 1) {
			LOG.warn("Numero de tentativas não pode ser zero, será setado 1.");
			numeroTentativas = 1;
		}
		LOG.debug(String.format("Numero de tentativas de envio e resposta serão: %s", numeroTentativas));
		// The same count is used for both send and response attempts.
		this.config.setProperty(MTP_KEYS.INTEGRADOR_HTTP_V2_MAXIMO_TENTATIVAS_ENVIO, numeroTentativas);
		this.config.setProperty(MTP_KEYS.INTEGRADOR_HTTP_V2_MAXIMO_TENTATIVAS_RESPOSTA, numeroTentativas);
		this.config.setProperty(MTP_KEYS.INTEGRADOR_HTTP_V2_TEMPO_ESPERA_MS, esperaInicial);
		this.config.setProperty(MTP_KEYS.INTEGRADOR_HTTP_V2_INTERVALO_ENTRE_TENTATIVAS_MS, intervaloEntreTentativas);
		
	}

	private void salvarAtivacaoIntegrador() {
		// HTTP local counts as an active integrator too, and INTEGRADOR_HTTP_ATIVO tells it apart
		// from DLL. inicializarCampos relies on this pair to pick the radio button.
		final boolean ativarIntegrador = this.rbIntegracaoDLL.isSelected() || this.rbIntegracaoHttpLocal.isSelected();
		this.config.setProperty(MTP_KEYS.INTEGRADOR_ATIVO, ativarIntegrador);
		this.config.setProperty(MTP_KEYS.INTEGRADOR_HTTP_ATIVO, this.rbIntegracaoHttpLocal.isSelected());
	}

	private void salvarPagamento() {
		File file = new File(this.dataDir, MAPEAMENTO_PAGAMENTO);
		FieldsUtil.salvarArquivo(file, this.taPagamento.getText());
	}

	private void salvarConfiguracaoDll() {
		File file = new File(this.dataDir, CONFIGURACAO_DLL);
		StringBuilder sb = new StringBuilder();
		// The CNPJ is stored without its mask.
		UCpfCnpj cnpj = new UCpfCnpj(this.tfCnpjEmitente.getText());
		sb.append(PROPERTIE_CNPJ_EMITENTE).append(IGUAL).append(cnpj.getNoMask());
		sb.append(ENTER);
		// Two fixed lines, a local service URL and the integration name, are always written.
		// inicializarCampos reads back only the three keyed values.
		sb.append("url_oobj_service=http://127.0.0.1:3090/");
		sb.append(ENTER);
		sb.append("integracao=micros");
		sb.append(ENTER);
		sb.append(PROPERTIE_SERIE).append(IGUAL).append(this.tfSerie.getText());
		sb.append(ENTER);
		sb.append(PROPERTIE_ID_PDV).append(IGUAL).append(this.tfIdPDV.getText());
		// Lines are joined with "\n", with no trailing newline.
		FieldsUtil.salvarArquivo(file, sb.toString());
	}

	@Override
	public boolean validar() {
		// The && stops at the first false result, so when DLL validation fails, the folder checks
		// and their messages are skipped.
		return this.validarIntegracaoDll() && this.validarIntegracaoArquivo();
	}

	private boolean validarIntegracaoDll() {
		// Each blank field shows its own message and clears result. There is no early return, so
		// all missing fields are reported in one pass.
		boolean result = true;
		if (this.rbIntegracaoDLL.isSelected()) {
			if (this.rbConfigurarUmPDV.isSelected()) {
				if (StringUtils.isBlank(this.tfCnpjEmitente.getText())) {
					Mensagem.validacao(MaskFieldUtil.textEmptyField("CNPJ do Emitente"), "Ops! Campo obrigatório não preenchido!");
					result = false;
				}

				if (StringUtils.isBlank(this.tfIdPDV.getText())) {
					Mensagem.validacao(MaskFieldUtil.textEmptyField("ID do PDV"), "Ops! Campo obrigatório não preenchido!");
					result = false;
				}

				if (StringUtils.isBlank(this.tfSerie.getText())) {
					Mensagem.validacao(MaskFieldUtil.textEmptyField("Série"), "Ops! Campo obrigatório não preenchido!");
					result = false;
				}
			}

			// The payment mapping is required for DLL in both PDV modes.
			if (StringUtils.isBlank(this.taPagamento.getText())) {
				Mensagem.validacao(MaskFieldUtil.textEmptyField("Mapear Pagamento"), "Ops! Campo obrigatório não preenchido!");
				result = false;
			}
		}

		return result;
	}

	private boolean validarIntegracaoArquivo() {
		boolean result = true;
		if (this.rbIntegracaoArquivo.isSelected()) {
			// Both folders are checked even when the first one fails.
			if (!FieldsUtil.garantirExistenciaDiretorio(this.tfDiretorioEntrada, "Informe um diretório válido para a pasta de entrada")) {
				result = false;
			}
			if (!FieldsUtil.garantirExistenciaDiretorio(this.tfDiretorioRetorno, "Informe um diretório válido para a pasta de retorno")) {
				result = false;
			}
		}
		return result;
	}

	private void configurarEventos() {
		// Adds one listener per model from getModelosDisponiveis. A change to any model's emission
		// property re-decides which integration option containers are offered.
		Arrays.stream(this.getModelosDisponiveis()).forEach(modelo -> this.mainContext.getEmissaoFromModelo(modelo).addListener(
				(observable, oldValue, newValue) -> {
					// The file container is taken out first and decided last, after the other
					// three.
					this.vBoxIntegracao.getChildren().remove(this.vBoxIntegracaoViaArquivo);
					this.exibirIntegracaoViaDLL();
					this.exibirIntegracaoViaHTTP();
					this.exibirIntegracaoViaSocket();
					this.exibirIntegracaoViaArquivo();
				}));
	}

	private void exibirIntegracaoViaDLL() {
		// DLL, HTTP and socket share the same test, anyLessModeloMatchNfse, so they appear and
		// disappear together. The file container uses anyModeloMatch instead.
		FieldsUtil.adicionarOuRemoverPane(this.vBoxIntegracao, this.vBoxIntegracaoViaDLL,
				this.anyLessModeloMatchNfse(this.mainContext));
	}
	
	private void exibirIntegracaoViaHTTP() {
		FieldsUtil.adicionarOuRemoverPane(this.vBoxIntegracao, this.vBoxIntegracaoHttp,
				this.anyLessModeloMatchNfse(this.mainContext));
	}
	
	private void exibirIntegracaoViaSocket() {
		FieldsUtil.adicionarOuRemoverPane(this.vBoxIntegracao, this.vBoxIntegracaoSocket,
				this.anyLessModeloMatchNfse(this.mainContext));
	}
	

	private void exibirIntegracaoViaArquivo() {
		FieldsUtil.adicionarOuRemoverPane(this.vBoxIntegracao, this.vBoxIntegracaoViaArquivo,
				this.anyModeloMatch(this.mainContext));
	}

	@Override
	public MODELO_ME[] getModelosDisponiveis() {
		// Returns a new array on each call, so changing a returned array does not affect later
		// calls. These six models are the ones whose emission properties configurarEventos
		// watches.
		return new MODELO_ME[] {
				MODELO_ME.NFE,
				MODELO_ME.NFCE,
				MODELO_ME.SAT_CFE,
				MODELO_ME.CTE,
				MODELO_ME.MDFE,
				MODELO_ME.NFSE
		};
	}

	/**
	 * The choice passed from retornarOpcaoIntegracaoSelecionada to
	 * exibirConfiguracaoIntegracaoSelecionada. It is never stored in config, which keeps a
	 * separate boolean key for each option instead.
	 */
	private enum OpcaoIntegracaoSelecionada {
		INTEGRACAO_VIA_SOCKET, INTEGRACAO_VIA_DLL, INTEGRACAO_VIA_HTTP_LOCAL, INTEGRACAO_VIA_ARQUIVO
	}

}
