/*
 * Owns the application's single AWT system tray icon, through static state only. createTrayIcon
 * builds the icon with a click handler and a popup menu whose actions hop onto the JavaFX thread
 * to show the stage or the cancellation and invalidation modals. statusChange and the contingency
 * methods swap the icon between its online and offline images and show balloon messages on the
 * Swing thread, and a scheduler repeats a reminder while contingency stays active. createTrayIcon
 * must have run before those methods, since they dereference trayIcon directly, and showStage
 * needs setStage beforehand.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.me.controle.MonitorConectividadeDaemon;
import br.com.zenmeren.me.util.MTPConfig;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public final class DFeClientTrayIcon  {
	
	private static final Logger LOGGER = Logger.getLogger(DFeClientTrayIcon.class);
	
	private static final int LEFT_BUTTON = MouseEvent.BUTTON1;
	private static Timer notificationTimer = new Timer(DFeClientTrayIcon.class.getSimpleName());
	private static TrayIcon trayIcon = null;
	private static Image imageOnline;
	private static Image imageOffline;
	
	private static final String TITLE_DFE_CLIENT = "DFe Client";
	private static final String ICONE_TRAY_ICON_ONLINE = "/img/tray-icon.png";
	private static final String ICONE_TRAY_ICON_OFFLINE = "/img/tray-icon-alert.png";
	private static final String MENU_CONFIGURAR = "Configurar";
	private static final String MENU_CANCELAMENTO = "Cancelamento";
	private static final String MENU_INUTILIZACAO = "Inutilização";
	private static final String MENU_SAIR = "Sair";

	private DFeClientTrayIcon() {
	}

	public static void createTrayIcon() {		
		// Without tray support nothing is created and trayIcon stays as it was.
		if (SystemTray.isSupported()) {
			// get the SystemTray instance
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			SystemTray tray = SystemTray.getSystemTray();
			// A later context (the one made after the wizard) replaces the single icon in the tray.
			tray.remove(trayIcon);
			imageOnline = toolkit.getImage(DFeClientTrayIcon.class.getResource(ICONE_TRAY_ICON_ONLINE));
			imageOffline = toolkit.getImage(DFeClientTrayIcon.class.getResource(ICONE_TRAY_ICON_OFFLINE));   	
			
			// create a trayIcon; a replacement starts with the image of the icon it replaces
			trayIcon = new TrayIcon(trayIcon != null ? trayIcon.getImage() : imageOnline, TITLE_DFE_CLIENT);
			
			// add click listener
			trayIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getButton() == LEFT_BUTTON) {
						// AWT delivers the click on its own thread, so the stage is shown through
						// Platform.runLater on the JavaFX thread; clicks with other buttons are
						// ignored here.
						Platform.runLater(DFeClientTrayIcon::showStage);
					}
				}
			});

			MenuItem configurarItem = new MenuItem(MENU_CONFIGURAR);
			configurarItem.addActionListener(event -> Platform.runLater(DFeClientTrayIcon::showStage));
			// Font.decode(null) gives the default Dialog font; its bold form makes Configurar, the
			// same action as a left click, the only bold menu item.
			Font defaultFont = Font.decode(null);
			Font boldFont = defaultFont.deriveFont(Font.BOLD);
			configurarItem.setFont(boldFont);

			MenuItem cancelamentoItem = new MenuItem(MENU_CANCELAMENTO);
			cancelamentoItem.addActionListener(event -> Platform.runLater(DFeClientTrayIcon::showModalCancelamento));
			
			MenuItem inutilizacaoItem = new MenuItem(MENU_INUTILIZACAO);
			inutilizacaoItem.addActionListener(event -> Platform.runLater(DFeClientTrayIcon::showModalInutilizacao));
			
			MenuItem sairItem = new MenuItem(MENU_SAIR);
			sairItem.addActionListener(event -> {
				// The icon is removed from the tray before System.exit stops the JVM.
				notificationTimer.cancel();
				tray.remove(trayIcon);
				System.exit(0);
			});

			final PopupMenu popup = new PopupMenu();
			// Add components to popup menu
			popup.add(configurarItem);
			popup.addSeparator();
			popup.add(cancelamentoItem);
			popup.add(inutilizacaoItem);
			popup.addSeparator();
			popup.add(sairItem);
			trayIcon.setPopupMenu(popup);
			
			try {
				// If adding fails, the error is only logged and the application keeps running
				// without a tray icon.
				tray.add(trayIcon);
			} catch (AWTException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Set from outside via setStage; until then showStage does nothing.
	 */
	private static Stage stage;

	public static Stage getStage() {
		return stage;
	}

	public static void setStage(Stage stage) {
		DFeClientTrayIcon.stage = stage;
	}

	public static void showStage() {
		if (getStage() != null) {
			getStage().show();
			getStage().toFront();
		}
	}
	
	private static void showModalCancelamento() {
		// An IOException from building either modal is logged, and the menu action simply ends.
		try {
			new ModalCancelamento().showModalCancelamento();
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
	
	private static void showModalInutilizacao() {
		try {			
			new ModalInutilizacao().showModalInutilizacao(trayIcon);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
	
    /**
     * Package-private and called from DFeClientController on its scheduler thread, so the icon
     * changes are passed to the Swing event thread. While contingency is active the image is left
     * alone, keeping the contingency icon, but the balloon message is still shown.
     */
    static void statusChange(MonitorConectividadeDaemon.STATUS_CONEXAO novoStatus, boolean isContingenciaDesativada) {
    	switch (novoStatus) {
		case FALHA_CONEXAO_MOM:
			SwingUtilities.invokeLater(() -> {
				if (isContingenciaDesativada) {
					trayIcon.setImage(imageOffline);
				}
				trayIcon.displayMessage("Falha de Conexão", "Não foi possível se conectar ao Módulo Central!", TrayIcon.MessageType.WARNING);
			});
			break;
		case INTERNET_FORA:
			SwingUtilities.invokeLater(() -> {
				if (isContingenciaDesativada) {
					trayIcon.setImage(imageOffline);
				}
				trayIcon.displayMessage("Falha de Conexão", "A conexão com a internet parece estar indisponível!", TrayIcon.MessageType.WARNING);
			});
			break;
		case CONEXAO_OK:
			SwingUtilities.invokeLater(() -> {
				if (isContingenciaDesativada) {
					trayIcon.setImage(imageOnline);
				}
				trayIcon.displayMessage("Conectado", "A conexão com o Módulo Central está ativa!", TrayIcon.MessageType.INFO);
			});
			break;
		default:
			break;
		}
    }
    
    /**
     * Turning contingency on always shows the offline image. Turning it off displays its message
     * from the calling thread and then restores the online image on the Swing thread, whatever the
     * connection status is.
     */
    public static void alterarIconeContingencia(boolean ativada) {
    	if (ativada) {
			SwingUtilities.invokeLater(() -> {
				trayIcon.setImage(imageOffline);
				trayIcon.displayMessage("Contingência ativada!", "Alguma contingência foi ativada!", TrayIcon.MessageType.WARNING);
			});
    	} else {
			trayIcon.displayMessage("Contingência desativada!", "As contingências foram desativadas!", TrayIcon.MessageType.INFO);
			SwingUtilities.invokeLater(() -> trayIcon.setImage(imageOnline));
    	}
	}

	private static ScheduledExecutorService schedulerContingencia;
	
	public static void alterarNotificacaoContingenciaAtivada(boolean ativada) {
    	if (ativada) {
    		schedulerContingencia = Executors.newSingleThreadScheduledExecutor();
    		// The configured value is in minutes; for example, 30 gives 1800 seconds between
    		// reminders, after a first one 5 seconds from now. The delay must be positive, so a
    		// value of 0 or less makes scheduleWithFixedDelay throw IllegalArgumentException.
    		long minutos = MTPConfig.getInstancePadrao().getLong(MTPConfig.MTP_KEYS.MINUTOS_NOTIFICAR_CONTINGENCIA_ATIVADA);
    		schedulerContingencia.scheduleWithFixedDelay(() -> {
    			trayIcon.displayMessage("Contingência ativada!", "Lembre-se de voltar para emissão normal quando a comunicação com a Sefaz for reestabelecida.", TrayIcon.MessageType.WARNING);
    		}, 5, minutos * 60, TimeUnit.SECONDS);
    	} else if (schedulerContingencia != null) {
    		// shutdownNow stops future reminders; if no reminder was ever scheduled, turning
    		// contingency off does nothing here.
    		schedulerContingencia.shutdownNow();
    	}
    }

}
