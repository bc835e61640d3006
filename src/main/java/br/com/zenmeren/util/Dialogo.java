/*
 * Builds the application's message dialogs from three parts: an icon, a title and message block,
 * and a row of buttons. box lays these out and hands them to Dialog.boxDialogo. mensagens shows a
 * simple notice with a single OK button. mensagemConfirmar and mensagemProxy build their own
 * button rows and report the chosen button through the shared resposta field. The type string only
 * picks CSS classes for the icon and the OK button, so the look comes from the stylesheet.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.enums.RESPOSTA;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public final class Dialogo {

	/**
	 * Shared by every dialog. The button handlers write the user's choice here, and each method
	 * returns whatever value it holds once box returns. Each question starts it as CANCEL, the
	 * answer of a dialog closed through its window.
	 */
	private static RESPOSTA resposta = RESPOSTA.CANCEL;

	private static final String STYLE_BT_INFO = "bt-info";
	private static final String STYLE_BOX_ACAO_DIALOG = "box-acao-dialog";
	private static final int INDICE_COLUNA_1 = 1;
	private static final int INDICE_LINHA_0 = 0;
	private static final int INDICE_LINHA_1 = 1;
	private static final int INDICE_LINHA_2 = 2;

	private Dialogo() {
	}

	/**
	 * Unknown types, as well as INFO, get the info icon. A null type throws NullPointerException,
	 * because a switch on a String dereferences it.
	 */
	public static Label icone(String tipo) {
		Label label = new Label();
		FontAwesomeIconView iconView = new FontAwesomeIconView();
		switch (tipo) {
		case "SUCESSO":
			iconView.setStyleClass("icon-sucesso");
			label.setGraphic(iconView);
			break;
		case "VALIDACAO":
			iconView.setStyleClass("icon-validacao");
			label.setGraphic(iconView);
			break;
		case "ERRO":
			iconView.setStyleClass("icon-erro");
			label.setGraphic(iconView);
			break;
		case "CONFIRMAR":
			iconView.setStyleClass("icon-confirmar");
			label.setGraphic(iconView);
			break;
		case "INFO":
		default:
			iconView.setStyleClass("icon-info");
			label.setGraphic(iconView);
			break;
		}
		return label;
	}

	public static VBox texto(String title, String msg) {
		VBox box = new VBox();
		Label titulo = new Label(title);
		titulo.getStyleClass().add("titulo-dialogs");
		Label mensagem = new Label(msg);
		mensagem.getStyleClass().add("mensagem-dialogs");
		box.getChildren().addAll(titulo, mensagem);
		box.getStyleClass().add("caixa-mensagem");
		return box;
	}

	/**
	 * OK only closes the dialog and records no answer in resposta. CONFIRMAR has no case here, so
	 * it falls to the info style.
	 */
	public static HBox acoes(String tipo) {
		HBox box = new HBox();
		box.getStyleClass().add(STYLE_BOX_ACAO_DIALOG);
		Button ok = new Button("OK");
		ok.setOnAction(e -> Dialog.getDialog().close());

		switch (tipo) {
		case "SUCESSO":
			ok.getStyleClass().add("bt-sucesso");
			break;
		case "VALIDACAO":
			ok.getStyleClass().add("bt-validacao");
			break;
		case "ERRO":
			ok.getStyleClass().add("bt-erro");
			break;
		case "INFO":
		default:
			ok.getStyleClass().add(STYLE_BT_INFO);
			break;
		}
		box.getChildren().addAll(ok);
		return box;
	}

	public static void mensagens(String tipo, String titulo, String mensagem) {
		box(icone(tipo), texto(titulo, mensagem), acoes(tipo));
	}

	/**
	 * Buttons are added as Cancelar then Sim. Each one closes the dialog before writing its
	 * answer.
	 */
	public static RESPOSTA mensagemConfirmar(String titulo, String mensagem) {
		resposta = RESPOSTA.CANCEL;
		HBox box = new HBox();
		box.getStyleClass().add(STYLE_BOX_ACAO_DIALOG);
		Button no = new Button("Cancelar");
		no.setOnAction(e -> {
			Dialog.getDialog().close();
			resposta = RESPOSTA.CANCEL;
		});
		no.getStyleClass().add("bt-cancelar");
		Button yes = new Button("Sim");
		yes.setOnAction(e -> {
			Dialog.getDialog().close();
			resposta = RESPOSTA.YES;
		});
		yes.getStyleClass().add(STYLE_BT_INFO);

		box.getChildren().addAll(no, yes);
		box(icone("CONFIRMAR"), texto(titulo, mensagem), box);
		return resposta;
	}

	/**
	 * configurarProxy is unboxed, so null throws NullPointerException. Buttons appear as Cancelar,
	 * then Tentar Novamente, then Configurar Proxy only when the flag is true. The icon is always
	 * the error one.
	 */
	public static RESPOSTA mensagemProxy(String titulo, String mensagem, Boolean configurarProxy) {
		resposta = RESPOSTA.CANCEL;
		HBox box = new HBox();
		box.getStyleClass().add(STYLE_BOX_ACAO_DIALOG);

		Button btnCancel = new Button("Cancelar");
		btnCancel.setOnAction(e -> {
			Dialog.getDialog().close();
			resposta = RESPOSTA.CANCEL;
		});
		btnCancel.getStyleClass().add("bt-cancelar");
		box.getChildren().add(btnCancel);

		Button btnRetry = new Button("Tentar Novamente");
		btnRetry.setOnAction(e -> {
			Dialog.getDialog().close();
			resposta = RESPOSTA.TENTAR_NOVAVAMENTE;
		});
		btnRetry.getStyleClass().add("bt-tentar-novamente");
		box.getChildren().add(btnRetry);

		if (configurarProxy) {
			Button btnProxy = new Button("Configurar Proxy");
			btnProxy.setOnAction(e -> {
				Dialog.getDialog().close();
				resposta = RESPOSTA.CONFIGURAR_PROXY;
			});
			btnProxy.getStyleClass().add("bt-configurar-proxy");
			box.getChildren().add(btnProxy);
		}

		box(icone("ERRO"), texto(titulo, mensagem), box);
		return resposta;
	}

	/**
	 * Stacks icon, text and actions in rows 0 to 2 of column 1, leaving column 0 empty.
	 */
	public static void box(Label icon, VBox mensagem, HBox acoes) {
		GridPane grid = new GridPane();
		HBox boxIcon = new HBox(icon);
		boxIcon.setAlignment(Pos.CENTER);
		grid.add(boxIcon, INDICE_COLUNA_1, INDICE_LINHA_0);
		grid.add(mensagem, INDICE_COLUNA_1, INDICE_LINHA_1);
		grid.add(acoes, INDICE_COLUNA_1, INDICE_LINHA_2);
		grid.getStyleClass().add("box-grid");
		// Double.NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, so the grid never grows past
		// its preferred size inside boxCentral.
		grid.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

		HBox boxCentral = new HBox(grid);
		boxCentral.getStyleClass().add("box-msg");
		Resize.margin(boxCentral, 0.0);

		AnchorPane boxPrincipal = new AnchorPane(boxCentral);
		Resize.margin(boxPrincipal, 0.0);
		// The question methods read resposta only after this call returns.
		Dialog.boxDialogo(boxPrincipal);
	}

}
