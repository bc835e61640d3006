/*
 * Controls the main configuration window: it shows the installation name from the preferences,
 * lets the user save or leave, and, when MainContext asks for it, polls connectivity on a
 * background scheduler. Each poll notifies the tray icon only when the status changes, but
 * refreshes the status and last-sync labels on the JavaFX thread every time. Saving is delegated
 * to the injected tab controller, which validates first, and then the header is refreshed.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.enums.RESPOSTA;
import br.com.zenmeren.me.controle.MonitorConectividadeDaemon;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.Mensagem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class DFeClientController {
	
	@FXML protected Label lblSincronizacao;
	@FXML protected Label lblNomeInstalacao;
	@FXML protected Label lblStatus;
	
	@FXML private TabConfig tabPaneGeralController;
	
	private MainContext mainContext;
	private MTPConfig config;
	/**
	 * Starts as INTERNET_FORA, a value verificaStatus never produces, so the first poll always
	 * counts as a change and notifies the tray.
	 */
	private MonitorConectividadeDaemon.STATUS_CONEXAO status = MonitorConectividadeDaemon.STATUS_CONEXAO.INTERNET_FORA;
	
	public DFeClientController(MainContext mainContext) {
		super();
		this.mainContext = mainContext;
		config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
	}

	@FXML
	public void initialize() {
		inicializar();
		agendarVerificacaoStatusConexao();
	}

	private void agendarVerificacaoStatusConexao() {
		if (mainContext.isAgendarVerificadorStatus()) {
			ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
			// The first check runs 3 seconds after start, then 10 seconds pass between the end of
			// one check and the start of the next, all on the scheduler's own thread.
			scheduler.scheduleWithFixedDelay(this::verificaStatus, 3, 10, TimeUnit.SECONDS);
		}
	}

	@FXML
    public void handleCancelar(ActionEvent event) {
		RESPOSTA response = Mensagem.confirmar("Tem certeza que deseja sair?", "Antes de sair, certifique-se de que as configurações foram salvas.");
		if (response == RESPOSTA.YES) {
			System.exit(0);
		}
		event.consume();
    }
    
    @FXML
    public void handleSalvar(ActionEvent event) {
    	RESPOSTA response = Mensagem.confirmar("Tem certeza que deseja salvar as configurações?");
		// validar runs only after a YES, because && stops at the first false; a failed validation
		// saves nothing and shows no message.
		if (response == RESPOSTA.YES && tabPaneGeralController.validar()) {
			tabPaneGeralController.salvar();
			atualizaCabecalho();
			Mensagem.sucesso("As configurações foram salvas com sucesso!");
		}
		event.consume();
    }
	
	private void inicializar() {
		lblNomeInstalacao.setText(config.getString(MTPConfig.MTP_KEYS.ID_CLIENTE));
		mainContext.configuraVerificadorConexao();
	}
	
	private void verificaStatus() {
		boolean sucesso = mainContext.getVerificadorConexao().verificar(null);
		MonitorConectividadeDaemon.STATUS_CONEXAO statusNovo = sucesso ? MonitorConectividadeDaemon.STATUS_CONEXAO.CONEXAO_OK : MonitorConectividadeDaemon.STATUS_CONEXAO.FALHA_CONEXAO_MOM;
		
		if (status != statusNovo) {
			// The tray is told whether contingency is off, so it can leave the contingency icon in
			// place.
			DFeClientTrayIcon.statusChange(statusNovo, !mainContext.isContingenciaAtivada().get());
			status = statusNovo;
		}
		
		// Label changes must happen on the JavaFX thread, so they are queued there on every poll,
		// changed or not, which refreshes the timestamp each time.
		Platform.runLater(() -> exibirStatus(statusNovo));
	}

	private void exibirStatus(MonitorConectividadeDaemon.STATUS_CONEXAO statusNovo) {
		switch (statusNovo) {
		case CONEXAO_OK:
			lblStatus.setText("CONECTADO");
			lblStatus.setStyle("-fx-text-fill: #2ecc71");
			break;
		case FALHA_CONEXAO_MOM:
			lblStatus.setText("DESCONECTADO");
			lblStatus.setStyle("-fx-text-fill: red");
			break;
		// Any other status is shown the same way as a connection failure.
		default:
			lblStatus.setText("DESCONECTADO");
			lblStatus.setStyle("-fx-text-fill: red");
			break;
		}
		ultimaSincronizacao();
	}
	
	private void ultimaSincronizacao() {
		Date date = new Date();
		Locale locale = new Locale("pt", "BR");
		// Day/month/year with 24-hour time in the pt-BR locale; the timestamp is the moment the
		// label is refreshed, not a value received from the server.
		DateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", locale);
		lblSincronizacao.setText(formato.format(date));
	}

	private void atualizaCabecalho() {
		lblNomeInstalacao.setText(config.getString(MTPConfig.MTP_KEYS.ID_CLIENTE));
		ultimaSincronizacao();
	}
	
}
