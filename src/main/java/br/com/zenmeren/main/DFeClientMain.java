/*
 * Starts the client either as a JavaFX application or, when the first argument is -serviceonly, as
 * a headless configuration check. Both paths first take an exclusive file lock, so a second
 * process exits at once. The GUI path stamps an instance identification into the default
 * preferences and runs the setup wizard when no HTTP user is set. It then loads RootLayout.fxml
 * through a controller factory and hands the stage to the tray icon. Closing the window hides it
 * rather than exiting whenever a system tray exists.
 */
package br.com.zenmeren.main;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.controller.DFeClientController;
import br.com.zenmeren.controller.DFeClientTrayIcon;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.FXMLControllerFactory;
import br.com.zenmeren.util.MainContextImpl;
import br.com.zenmeren.util.Resize;
import br.com.zenmeren.view.ModalWizard;

import java.awt.SystemTray;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DFeClientMain extends Application {

	private static final Logger LOGGER = Logger.getLogger(DFeClientMain.class);

	private Stage primaryStage;
	private BorderPane rootLayout;
	private DFeClientController dfeClientController;
	private FXMLControllerFactory controllerFactory;
	/**
	 * Kept static so the lock, and its open channel, stay referenced for the life of the process.
	 */
	private static FileLock lockInstancia;

	private static final String TITLE_DFE_CLIENT = "DFe Client";
	private static final String ICONE_DFE_CLIENT = "/img/favicon-dfe-client.png";

	/**
	 * Resolved against the working directory; the headless path tries it before the fixed absolute
	 * path.
	 */
	private static final String PASTA_CONFIG_RELATIVA_AMBIENTE_LINUX = "../../Config";
	private static final String PASTA_CONFIG_DEFAULT_AMBIENTE_LINUX = "/opt/Acme/Config";

	@Override
	public void start(Stage primaryStage) throws IOException {

		// Runs before any window is built, so a duplicate launch exits without showing anything.
		this.garanteInstanciaUnica();

		LOGGER.debug("iniciando interface grafica"); 

		this.primaryStage = primaryStage;
		this.primaryStage.getIcons().add(new Image(ICONE_DFE_CLIENT));
		this.primaryStage.setTitle(TITLE_DFE_CLIENT);
		primaryStage.setOnCloseRequest(e -> hide(primaryStage));
		// Keeps the JavaFX runtime alive after the last window is hidden, so the process can live
		// on in the tray.
		Platform.setImplicitExit(false);

		Resize.isDeveIniciarMaximizado(primaryStage);

		MainContextImpl mainContextImpl = new MainContextImpl();
		controllerFactory = new FXMLControllerFactory(mainContextImpl);
		// The GUI path takes the root straight from the preferences data directory; the headless
		// path searches other folders first.
		MTPConfig.setPastaRaiz(controllerFactory.getPrefUtil().getDataDir());
		
		// Becomes true only when the wizard ran; the main window is then shown at once instead of
		// starting hidden.
		boolean exibirConfiguracao = false;
		
		MTPConfig preferenciasPadrao = controllerFactory.getPrefUtil().getConfigPreferenciasPadrao();
		
		// Rewritten on every GUI start, derived from the identification already stored.
		preferenciasPadrao.setProperty(
				MTPConfig.MTP_KEYS.INSTANCIA_IDENTIFICACAO_UNICA,
				MTPConfig.criarIdentificacaoUnica(preferenciasPadrao.getIdentificacaoUnica()));
		
		//Caso a configuracao inicial nao esteja feita, inicia o wizard.
		if (StringUtils.isBlank(preferenciasPadrao.getString(MTPConfig.MTP_KEYS.HTTP_USUARIO))) {
			
			LOGGER.debug("iniciando wizard de configuracao inicial");
			
			ModalWizard modalWizard = new ModalWizard(primaryStage, mainContextImpl);
			
			// Blocks until the wizard closes, so the root controller is created only after setup.
			modalWizard.showAndWait();
			
			// An import replaced the preference files that the context above read, so the main
			// window gets a context read after the wizard.
			controllerFactory = new FXMLControllerFactory(new MainContextImpl());
			
			exibirConfiguracao = true;
			
		}

		// Must run before initRootLayout, because the Scene needs rootLayout to be loaded.
		this.criarRootController();
		this.initRootLayout(exibirConfiguracao);

	}

	private static void hide(final Stage stage) {
		Platform.runLater(() -> {
			// Without a tray, a hidden window could not be restored from it, so the process exits
			// with status 0.
			if (SystemTray.isSupported()) {
				stage.hide();
			} else {
				System.exit(0);
			}
		});
	}

	public Stage getStage() {
		return primaryStage;
	}

	public static void main(String[] args) {

		// Only the first argument counts; a blank or missing one becomes "". The check trims and
		// ignores case, so " -ServiceOnly " also selects headless mode.
		String opt = args != null && args.length > 0 && StringUtils.isNotBlank(args[0]) ? args[0] : "";

		if (StringUtils.equalsIgnoreCase(opt.trim(), "-serviceonly")) {

			LOGGER.debug("Iniciando configuração sem interface gráfica.");

			DFeClientMain main = new DFeClientMain();
			// garanteInstanciaUnica is an instance method, so a bare instance is made outside the
			// JavaFX launch.
			main.garanteInstanciaUnica();
			
			try {
				
				LOGGER.debug("Criando o contexto de implementação.");
				
				MainContextImpl mainContextImpl = new MainContextImpl();

				// Can also throw RuntimeException, which the IOException catch below does not
				// stop.
				carregarPastaRaiz(mainContextImpl);
				
				MTPConfig preferenciasPadrao = mainContextImpl.getPrefUtil().getConfigPreferenciasPadrao();
				
				//Caso a configuracao inicial nao esteja feita.
				if (StringUtils.isBlank(preferenciasPadrao.getString(MTPConfig.MTP_KEYS.HTTP_USUARIO))) {
					
					// A missing user is only logged; main then returns and nothing else runs in
					// this mode.
					LOGGER.error("Você precisa configurar o usuário e a senha de acesso ao servidor central.");
					
				}

			} catch (IOException e) {
				
				LOGGER.error("Erro ao inicializar o contexto de implementação da aplicação. Contate o suporte!", e);
				
			}

		} else {
			launch(args);
		}

	}

	/**
	 * Tries ../../Config, then /opt/Acme/Config, then the preferences data directory. The first
	 * existing directory becomes the MTPConfig root; if none exists, a RuntimeException is thrown.
	 */
	private static void carregarPastaRaiz(MainContextImpl mainContextImpl) throws IOException {

		
		LOGGER.debug("Calculando a pasta raíz relativa em [../../Config]");
		
		File pastaConfig = new File(PASTA_CONFIG_RELATIVA_AMBIENTE_LINUX);
		
		if (!pastaConfig.exists() || !pastaConfig.isDirectory()) {
			
			LOGGER.debug("A pasta de configuração não existe. Vou tentar em: [/opt/Acme/Config]");

			pastaConfig = new File(PASTA_CONFIG_DEFAULT_AMBIENTE_LINUX);
			
		} 
		
		if (!pastaConfig.exists() || !pastaConfig.isDirectory()) {

			pastaConfig = mainContextImpl.getPrefUtil().getDataDir();
			
			LOGGER.debug("Não encontrei a pasta de configuração. Vou tentar em [" + pastaConfig.getAbsolutePath() + "]");
			
		}
		
		if (pastaConfig.exists() && pastaConfig.isDirectory()) {
			
			MTPConfig.setPastaRaiz(pastaConfig);
			
		} else {
			
			LOGGER.error("Não pude encontrar a pasta de configuração.");

			throw new RuntimeException("Não pude encontrar a pasta de configuração.");
						
		}
		
	}

	private void initRootLayout(Boolean exibirConfiguracao) {

		Scene scene = new Scene(rootLayout);
		primaryStage.setScene(scene);

		// Otherwise the stage keeps its scene but stays hidden until the tray icon acts.
		if (exibirConfiguracao) {

			primaryStage.show();

		}

		DFeClientTrayIcon.setStage(primaryStage);
		DFeClientTrayIcon.showStage();

	}

	private void criarRootController() throws IOException {

		FXMLLoader loader = new FXMLLoader();

		loader.setControllerFactory(controllerFactory);

		loader.setLocation(DFeClientMain.class.getResource("RootLayout.fxml"));

		// The root of RootLayout.fxml must be a BorderPane, or this assignment fails.
		rootLayout = loader.load();

		// Stays null until this method runs, and getDFeClientController returns it as is.
		dfeClientController = loader.getController();

	}

	/**
	 * The lock lives in lock.txt beside the code location. If tryLock returns null, another
	 * process holds it. The lock is kept in a static field, so the file stays open (and locked)
	 * for the life of the process. An IOException is only logged, and startup continues unlocked.
	 */
	private void garanteInstanciaUnica() {
		
		try {
			
			File pathDFeClient = pathDFeClient();
			// Placed beside the code location: for /opt/app/dfe.jar the lock is /opt/app/lock.txt.
			String pathLock = pathDFeClient.getParent() + File.separator + "lock.txt";

			@SuppressWarnings("resource")
			RandomAccessFile randomFile = new RandomAccessFile(pathLock, "rw");
			FileChannel channel = randomFile.getChannel();

			lockInstancia = channel.tryLock();
			if (lockInstancia == null) {
				
				LOGGER.info("Já existe uma instância rodando, portanto esta será encerrada");
				
				randomFile.close();
				// Exits with status 0, so a duplicate launch does not look like a failure.
				System.exit(0);

			}

		} catch (IOException e) {
			
			// Startup goes on without a lock, so two instances could then run.
			LOGGER.error(e.getMessage(), e);

		}

	}
	
	private static File pathDFeClient() {
		
		// Reads the code source of whatever object the factory returns for DFeClientMain.
		String absolutePath = DFeClientMain.myself().getClass().getProtectionDomain().getCodeSource().getLocation().toExternalForm();

		// The file: URL as an absolute path, e.g. "file:/opt/app/dfe.jar" gives "/opt/app/dfe.jar".
		absolutePath = new File(java.net.URI.create(absolutePath)).getAbsolutePath();

		LOGGER.info("Path onde o DF-e Client está rodando: " + absolutePath);
	
		return new File(absolutePath);
		
	}

	private static DFeClientMain myself() {
		
		// The cast throws ClassCastException if the factory returns a different type.
		return (DFeClientMain) FactoryUtil.getFactory().get(DFeClientMain.class);
		
	}

	public DFeClientController getDFeClientController() {
		
		return dfeClientController;
		
	}

}
