package br.com.zenmeren.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Janela modal em que o Dialogo monta as mensagens. Chamada de outra thread, a janela abre na thread
 * do JavaFX e a chamada espera que ela feche.
 */
public final class Dialog {

	private static final String STYLE_APP = "css/app.css";

	/** A janela aberta mais recente; os botões do Dialogo a fecham. */
	private static Stage dialog;

	private Dialog() {
	}

	public static Stage getDialog() {
		return dialog;
	}

	/**
	 * Mostra o conteúdo numa janela modal sem decoração e só retorna quando ela é fechada. A janela
	 * com foco (por exemplo outro modal) vira a dona, para o diálogo abrir por cima dela. Se outro
	 * diálogo já estiver aberto, getDialog volta a ser ele quando este fechar.
	 */
	public static void boxDialogo(AnchorPane conteudo) {
		if (!Platform.isFxApplicationThread()) {
			FutureTask<Void> tarefa = new FutureTask<>(() -> boxDialogo(conteudo), null);
			Platform.runLater(tarefa);
			try {
				tarefa.get();
			} catch (InterruptedException | ExecutionException e) {
				throw new IllegalStateException(e);
			}
			return;
		}
		Stage anterior = dialog;
		Stage stage = new Stage(StageStyle.UNDECORATED);
		stage.initModality(Modality.APPLICATION_MODAL);
		Window.getWindows().stream().filter(Window::isFocused).findFirst().ifPresent(stage::initOwner);
		stage.setScene(new Scene(conteudo));
		stage.getScene().getStylesheets().add(STYLE_APP);
		dialog = stage;
		try {
			stage.showAndWait();
		} finally {
			dialog = anterior;
		}
	}

}
