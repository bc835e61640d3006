/*
 * Loads an FXML view with controllers created by an FXMLControllerFactory bound to the shared
 * MainContext. It wraps the view in an application-modal Stage with the app icon, stylesheet and
 * transparent scene fill, and hands the stage and controller to an optional callback.
 */
package br.com.zenmeren.util;

import java.io.IOException;
import java.net.URL;
import java.util.function.BiFunction;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public final class Modal {
	private static final String ICONE_DFE_CLIENT = "/img/favicon-dfe-client.png";
	private static final String STYLE_APP = "css/app.css";

	private Modal() {}


	/**
	 * The stage is built but never shown here, so the caller or onCreate must show it. The
	 * callback's return value replaces the controller as the result. Load failures surface as
	 * IOException.
	 */
	public static <T> T createModal(String title, MainContext mainContext, URL pathFxml,
			BiFunction<Stage, T, T> onCreate) throws IOException  {
		 FXMLControllerFactory controllerFactory = new FXMLControllerFactory(mainContext);
		 FXMLLoader loader = new FXMLLoader();
		 loader.setControllerFactory(controllerFactory);
		 loader.setLocation(pathFxml);
		 Parent root = loader.load();
		 Stage modal = new Stage();
		 modal.getIcons().add(new Image(ICONE_DFE_CLIENT));
		 if(StringUtils.isNotBlank(title)) {
			 modal.setTitle(title);
		 }
		 modal.setScene(new Scene(root));
		 modal.getScene().setFill(Color.TRANSPARENT);
		 modal.getScene().getStylesheets().add(STYLE_APP);
		 Resize.isDeveIniciarMaximizado(modal);
		 // Modality must be set before the stage is first shown, because JavaFX rejects the change
		 // afterwards.
		 modal.initModality(Modality.APPLICATION_MODAL);
		 T controller = loader.getController();
		 if(onCreate != null) {
			 return onCreate.apply(modal, controller);
		 }
		 return controller;
	}

}
