package br.com.zenmeren;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Dialog;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * Test support: starts JavaFX once, runs code on the FX thread, points the program at a data folder of the test and
 * answers the blocking dialogs of Dialogo the way a user clicks them.
 */
public final class TesteFx {

	private TesteFx() {
	}

	/** Points dfeclient.dataDir (and so MTPConfig) at the folder given. */
	public static void apontarPastaDados(Path pastaDados) {
		System.setProperty("dfeclient.dataDir", pastaDados.toString());
		MTPConfig.setPastaRaiz(null);
	}

	/** Points the data folder at the one given and starts JavaFX if needed. */
	public static void iniciar(Path pastaDados) {
		apontarPastaDados(pastaDados);
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException jaIniciado) {
			// JavaFX runs once per JVM.
		}
		Platform.setImplicitExit(false);
	}

	/** Runs the code on the FX thread and waits for it; its exception is thrown again here. */
	public static <T> T naFx(Callable<T> codigo) throws Exception {
		CompletableFuture<T> futuro = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				futuro.complete(codigo.call());
			} catch (Throwable e) {
				futuro.completeExceptionally(e);
			}
		});
		try {
			return futuro.get(60, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/**
	 * Called on the FX thread right before the action that opens a dialog: once the dialog shows, its message goes into
	 * mensagens and the button with the given text is clicked.
	 */
	public static void responderDialogo(String botao, List<String> mensagens) {
		Platform.runLater(() -> {
			Stage dialogo = Dialog.getDialog();
			if (dialogo == null) {
				return;
			}
			for (Node node : dialogo.getScene().getRoot().lookupAll(".mensagem-dialogs")) {
				mensagens.add(((Label) node).getText());
			}
			for (Node node : dialogo.getScene().getRoot().lookupAll(".button")) {
				if (botao.equals(((Button) node).getText())) {
					((Button) node).fire();
					return;
				}
			}
			dialogo.close();
		});
	}

}
