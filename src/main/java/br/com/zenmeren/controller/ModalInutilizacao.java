/*
 * Window that loads the numbering-range invalidation form from FXML and shows it without blocking.
 * Its controllers are built by a factory over a new MainContextImpl, and the tray icon is handed
 * to the controller, which removes it after a successful request.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.util.FXMLControllerFactory;
import br.com.zenmeren.util.MainContextImpl;

import java.awt.TrayIcon;
import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class ModalInutilizacao extends Stage {

	private final static String TITLE_MODAL = "Inutilização de Faixa de Numeração";

	private final static String ICONE_DFE_CLIENT = "/img/favicon-dfe-client.png";

	private ModalInutilizacaoController controller;

	public void showModalInutilizacao(TrayIcon trayIcon) throws IOException {
		MainContextImpl mainContextImpl = new MainContextImpl();
		FXMLControllerFactory controllerFactory = new FXMLControllerFactory(mainContextImpl);

		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(getClass().getResource("/br/com/zenmeren/view/ModalInutilizacao.fxml"));
		loader.setControllerFactory(controllerFactory);
		// The controller exists only after load, so getController must come after this call.
		Parent root = loader.load();

		getIcons().add(new Image(ICONE_DFE_CLIENT));
		setScene(new Scene(root));
		setTitle(TITLE_MODAL);
		setResizable(false);

		controller = loader.getController();
		controller.setStage(this, trayIcon);
		// show does not block, so this method returns while the window stays open.
		show();
	}

	public ModalInutilizacaoController getController() {
		return controller;
	}
}
