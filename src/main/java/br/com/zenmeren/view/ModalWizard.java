/*
 * Builds a fixed-size JavaFX window for the install assistant. It loads its layout from
 * ModalWizard.fxml through a controller factory made from the main context, gives the stage to the
 * created controller, and exposes that controller's stack pane. Closing the window ends the whole
 * application.
 */
package br.com.zenmeren.view;

import br.com.zenmeren.controller.ModalWizardController;
import br.com.zenmeren.util.FXMLControllerFactory;
import br.com.zenmeren.util.MainContext;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class ModalWizard extends Stage {

	private static final String TITLE_DFE_CLIENT = "DFe Client - Assistente de Instalação";
	private static final String ICONE_DFE_CLIENT = "/img/favicon-dfe-client.png";
	
	private final FXMLControllerFactory controllerFactory;
	private final ModalWizardController controller;
	private final StackPane stackPane;
	
	public ModalWizard(Window owner, MainContext mainContext) throws IOException {
		super();
		
		// The factory is created first because getControllerFactory on the next lines just returns
		// this field.
		controllerFactory = new FXMLControllerFactory(mainContext);
		
		FXMLLoader loader = new FXMLLoader();
		loader.setControllerFactory(getControllerFactory());
		loader.setLocation(getClass().getResource("ModalWizard.fxml"));
		
		Parent root = loader.load();
		
		this.setTitle(TITLE_DFE_CLIENT);
		this.getIcons().add(new Image(ICONE_DFE_CLIENT));
		this.setScene(new Scene(root));
		this.setResizable(false);
		// A close request exits the JVM with status 0, so closing the window stops the whole
		// program.
		this.setOnCloseRequest((WindowEvent e) -> System.exit(0));
		this.initOwner(owner);
		
		// The controller is only available after load() has run.
		controller = loader.getController();
		controller.setStage(this);
		
		stackPane = controller.getStackPane();
	}
	
	public StackPane getStackPane() {
		return stackPane;
	}

	public final FXMLControllerFactory getControllerFactory() {
		return controllerFactory;
	}

	public ModalWizardController getController() {
		return controller;
	}
}
