package br.com.zenmeren.util;

import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Ajustes de tamanho de janelas e de ancoragem de nós.
 */
public final class Resize {

	/** Área útil mínima da tela para abrir as janelas no tamanho normal. */
	private static final double LARGURA_MINIMA = 1024;
	private static final double ALTURA_MINIMA = 768;

	private Resize() {
	}

	/**
	 * Em telas com área útil menor que 1024x768 a janela abre maximizada. Devolve se maximizou.
	 */
	public static boolean isDeveIniciarMaximizado(Stage stage) {
		Rectangle2D tela = Screen.getPrimary().getVisualBounds();
		boolean maximizar = tela.getWidth() < LARGURA_MINIMA || tela.getHeight() < ALTURA_MINIMA;
		if (maximizar) {
			stage.setMaximized(true);
		}
		return maximizar;
	}

	/**
	 * Ancora o nó nos quatro lados do AnchorPane que o contém, à distância informada.
	 */
	public static void margin(Node node, double distancia) {
		AnchorPane.setTopAnchor(node, distancia);
		AnchorPane.setRightAnchor(node, distancia);
		AnchorPane.setBottomAnchor(node, distancia);
		AnchorPane.setLeftAnchor(node, distancia);
	}

}
