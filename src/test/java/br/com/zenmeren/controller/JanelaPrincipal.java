package br.com.zenmeren.controller;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.main.DFeClientMain;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Dialog;
import br.com.zenmeren.util.FXMLControllerFactory;
import br.com.zenmeren.util.MainContextImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * Test support: the main window loaded the way DFeClientMain loads it (FXMLLoader with FXMLControllerFactory over a
 * MainContextImpl on the test's data folder), with the controllers it created, and a way to answer the Dialogo
 * dialogs that come one after another (Salvar asks, then reports).
 */
final class JanelaPrincipal {

	final MainContextImpl contexto;
	final BorderPane raiz;
	private final Map<Class<?>, Object> controladores = new HashMap<>();

	private JanelaPrincipal() throws Exception {
		contexto = new MainContextImpl(false);
		FXMLControllerFactory fabrica = new FXMLControllerFactory(contexto);
		MTPConfig.setPastaRaiz(fabrica.getPrefUtil().getDataDir());
		FXMLLoader loader = new FXMLLoader(DFeClientMain.class.getResource("RootLayout.fxml"));
		loader.setControllerFactory(classe -> {
			Object controlador = fabrica.call(classe);
			controladores.put(classe, controlador);
			return controlador;
		});
		raiz = loader.load();
	}

	/** Writes preferencias-padrao.properties into the folder and loads the main window on it (on the FX thread). */
	static JanelaPrincipal abrir(Path pastaDados, String preferenciasPadrao) throws Exception {
		Files.writeString(pastaDados.resolve("preferencias-padrao.properties"), preferenciasPadrao, StandardCharsets.UTF_8);
		TesteFx.iniciar(pastaDados);
		return TesteFx.naFx(JanelaPrincipal::new);
	}

	<T> T controlador(Class<T> classe) {
		return classe.cast(controladores.get(classe));
	}

	/** A button of the bottom bar (Salvar, Cancelar). */
	Button botao(String texto) {
		for (Node node : ((Pane) raiz.getBottom()).getChildren()) {
			if (node instanceof Button && texto.equals(((Button) node).getText())) {
				return (Button) node;
			}
		}
		throw new IllegalArgumentException(texto);
	}

	/**
	 * Clicks Salvar on the FX thread, answering its confirmation with Sim and the dialog that follows (the validation
	 * message or the success message) with OK. Returns the messages shown after the confirmation.
	 */
	List<String> salvar() throws Exception {
		return TesteFx.naFx(() -> {
			List<String> mensagens = new ArrayList<>();
			responder(mensagens, "Sim", "OK");
			botao("Salvar").fire();
			return mensagens.subList(1, mensagens.size());
		});
	}

	/**
	 * Called on the FX thread right before an action: answers the dialogs it opens, in order, each with the next button
	 * (through TesteFx.responderDialogo once that dialog shows). Gives up after ten seconds.
	 */
	static void responder(List<String> mensagens, String... botoes) {
		Deque<String> fila = new ArrayDeque<>(List.of(botoes));
		long limite = System.currentTimeMillis() + 10_000;
		Stage[] respondido = { null };
		Runnable[] verificar = { null };
		verificar[0] = () -> {
			Stage dialogo = Dialog.getDialog();
			if (dialogo != null && dialogo.isShowing() && dialogo != respondido[0]) {
				respondido[0] = dialogo;
				TesteFx.responderDialogo(fila.poll(), mensagens);
			}
			if (!fila.isEmpty() && System.currentTimeMillis() < limite) {
				Platform.runLater(verificar[0]);
			}
		};
		Platform.runLater(verificar[0]);
	}

	/** The properties file of the data folder as it is on disk. */
	/** The data folder's preferencias-padrao.properties as it is on disk now. */
	Properties preferencias() throws IOException {
		return ler(new File(contexto.getPrefUtil().getDataDir(), "preferencias-padrao.properties"));
	}

	static Properties ler(File arquivo) throws IOException {
		Properties propriedades = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(arquivo), StandardCharsets.UTF_8)) {
			propriedades.load(reader);
		}
		return propriedades;
	}
}
