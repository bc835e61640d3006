/*
 * A JavaFX window for the cancellation form: showModalCancelamento loads ModalCancelamento.fxml,
 * sets the icon, title and fixed size, hands this stage to the loaded controller and shows it.
 */
package br.com.zenmeren.controller;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class ModalCancelamento extends Stage {
	
	private static final String			TITLE_MODAL 		= "Cancelamento de Documento Fiscal";
	private static final String			ICONE_DFE_CLIENT 	= "/img/favicon-dfe-client.png";
	private ModalCancelamentoController controller;

	public void showModalCancelamento() throws IOException {

		
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(getClass().getResource("/br/com/zenmeren/view/ModalCancelamento.fxml"));
		
		Parent root = loader.load();
		getIcons().add(new Image(ICONE_DFE_CLIENT));
		setScene(new Scene(root));
		setTitle(TITLE_MODAL);
		setResizable(false);
		// getController returns null until showModalCancelamento has run, because the controller
		// comes from this loader.
		controller = loader.getController();
		controller.setStage(this);
		show();
		
		
	}
	
	public ModalCancelamentoController getController() {
		return controller;
	}
}
