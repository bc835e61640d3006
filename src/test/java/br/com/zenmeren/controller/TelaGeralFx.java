package br.com.zenmeren.controller;

import br.com.zenmeren.util.FXMLControllerFactory;
import br.com.zenmeren.util.MainContextImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test support (FX thread only): the Geral tab loaded as the program loads it, shown in a stage, and the company modal
 * that its buttons open, found among the open windows and driven through its controls.
 */
final class TelaGeralFx {

	private final Stage stage = new Stage();

	private final TableView<?> tabela;

	/** Loads TabGeral.fxml with the controller factory of the program, on a context read from the data folder. */
	TelaGeralFx() throws Exception {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/br/com/zenmeren/view/TabGeral.fxml"));
		loader.setControllerFactory(new FXMLControllerFactory(new MainContextImpl(false)));
		Parent raiz = loader.load();
		stage.setScene(new Scene(raiz));
		stage.show();
		tabela = (TableView<?>) raiz.lookup("#tableEmpresas");
	}

	TableView<?> tabela() {
		return tabela;
	}

	Button botao(String texto) {
		return botao(stage.getScene().getRoot(), texto);
	}

	/** The button of a row in the company table: column "Certificado", "Editar" or "Remover". */
	Button botaoDaLinha(String coluna, int linha) {
		tabela.layout();
		for (Node node : tabela.lookupAll(".table-cell")) {
			TableCell<?, ?> celula = (TableCell<?, ?>) node;
			if (celula.getIndex() == linha && coluna.equals(celula.getTableColumn().getText()) && celula.getGraphic() instanceof Button) {
				return (Button) celula.getGraphic();
			}
		}
		throw new IllegalStateException("Sem botão " + coluna + " na linha " + linha);
	}

	void fechar() {
		stage.close();
	}

	/**
	 * Runs the steps once the modal is open (queue it right before the button that opens it); they end by closing it.
	 * A failing step, or a modal still open at the end, closes it, so the button returns, and the error is thrown
	 * again by the next call of verificar.
	 */
	static void noModal(Callable<?> passos) {
		Platform.runLater(() -> {
			Window janela = modal().getWindow();
			try {
				passos.call();
				if (janela.isShowing()) {
					throw new AssertionError("O modal continuou aberto");
				}
			} catch (Throwable e) {
				ERRO.set(e);
				janela.hide();
			}
		});
	}

	private static final AtomicReference<Throwable> ERRO = new AtomicReference<>();

	static void verificar() throws Exception {
		Throwable erro = ERRO.getAndSet(null);
		if (erro != null) {
			throw new AssertionError("Falha no modal", erro);
		}
	}

	/** The scene of the open company modal. */
	static Scene modal() {
		return Window.getWindows().stream()
				.filter(w -> w instanceof Stage && "Configurar Empresa".equals(((Stage) w).getTitle()) && w.isShowing())
				.findFirst().orElseThrow().getScene();
	}

	/** A control of the modal by its fx:id. */
	@SuppressWarnings("unchecked")
	static <T extends Node> T no(String id) {
		Node node = modal().lookup("#" + id);
		if (node == null) {
			throw new IllegalStateException("Sem #" + id + " no modal");
		}
		return (T) node;
	}

	static Button botaoDoModal(String texto) {
		return botao(modal().getRoot(), texto);
	}

	private static Button botao(Parent raiz, String texto) {
		raiz.applyCss();
		return (Button) raiz.lookupAll(".button").stream()
				.filter(b -> texto.equals(((Button) b).getText()))
				.findFirst().orElseThrow(() -> new IllegalStateException("Sem botão " + texto));
	}
}
