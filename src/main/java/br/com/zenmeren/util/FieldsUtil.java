package br.com.zenmeren.util;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Classe responsável pela implementação de <i>métodos repetidos</i> utilizados
 * nas <code>TelasController</code>.
 *
 */
public final class FieldsUtil {

	private static final Logger LOGGER = Logger.getLogger(FieldsUtil.class);
	private static final String INDEX_LAYOUT = "indexLayout";
	private static final int LARGURA = 250;
	private static final int ALTURA = 100;

	private FieldsUtil() {
	}

	/**
	 * Abre uma janela DirectoryChooser.
	 * 
	 * @param textFieldDiretorio
	 *            Campo que possuirá o diretório selecionado.
	 */
	public static void directoryChooser(TextField textFieldDiretorio) {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		File selectedDirectory = directoryChooser.showDialog(null);
		if (selectedDirectory != null) {
			textFieldDiretorio.setText(selectedDirectory.getAbsolutePath());
		}
	}

	/**
	 * Abre uma janela FileChooser.
	 * 
	 * @param textFieldFile
	 *            Campo que possuirá o arquivo selecionado.
	 * @param title
	 *            Título do FileChooser.
	 * @param extensions
	 *            Extensões válidas para o FileChooser.
	 */
	public static void fileChooser(TextField textFieldFile, String title, ExtensionFilter extensions) {
		fileChooser(null, textFieldFile, title, extensions);
	}

	/**
	 * Abre uma janela FileChooser.
	 * 
	 * @param parent
	 *            Objeto {@link Window} pai da janela.
	 * @param textFieldFile
	 *            Campo que possuirá o arquivo selecionado.
	 * @param title
	 *            Título do FileChooser.
	 * @param extensions
	 *            Extensões válidas para o FileChooser.
	 */
	public static void fileChooser(Window parent, TextField textFieldFile, String title, ExtensionFilter extensions) {
		FileChooser fileChooser = new FileChooser();
		if (StringUtils.isNotBlank(title)) {
			fileChooser.setTitle(title);
		}
		fileChooser.getExtensionFilters().addAll(extensions);
		File selectedfile = fileChooser.showOpenDialog(parent);
		if (selectedfile != null) {
			textFieldFile.setText(selectedfile.getAbsolutePath());
		}
	}

	/**
	 * Abre uma janela FileChooser.
	 * 
	 * @param parent
	 *            Objeto {@link Window} pai da janela.
	 * @param textFieldFile
	 *            Campo que possuirá o arquivo selecionado.
	 * @param title
	 *            Título do FileChooser.
	 * @param description
	 *            Descrição das extensões válidas para o FileChooser.
	 * @param extensions
	 *            Extensões válidas para o FileChooser.
	 */
	public static void fileChooser(Window parent, TextField textFieldFile, String title, String description, String... extensions) {
		fileChooser(parent, textFieldFile, title, new ExtensionFilter(description, extensions));
	}

	/**
	 * Abre uma janela FileChooser.
	 * 
	 * @param parent
	 *            Objeto {@link Window} pai da janela.
	 * @param imageViewFile
	 *            Campo que possuirá a imagem selecionado.
	 * @param title
	 *            Título do FileChooser.
	 */
	public static File fileChooser(Window parent, ImageView imageViewFile, String title) {
		FileChooser fileChooser = new FileChooser();
		if (StringUtils.isNotBlank(title)) {
			fileChooser.setTitle(title);
		}
		// When nothing is chosen, the ImageView keeps its current image and null is returned.
		ExtensionFilter filter = new ExtensionFilter("Arquivos de Imagens", "*.png", "*.jpg", "*.jpeg", "*.bmp");
		fileChooser.getExtensionFilters().addAll(filter);
		File selectedfile = fileChooser.showOpenDialog(parent);
		loadImage(imageViewFile, selectedfile);
		return selectedfile;
	}

	/**
	 * Carrega a imagem no {@link ImageView}
	 * 
	 * @param imageViewFile
	 *            Campo que possuirá a imagem selecionado.
	 * @param selectedfile
	 *            Arquivo que será carregado
	 */
	public static void loadImage(ImageView imageViewFile, File selectedfile) {
		// Missing files and directories are ignored silently.
		if (selectedfile != null && selectedfile.exists() && selectedfile.isFile()) {
			URI uri = selectedfile.getAbsoluteFile().toURI();
			// Scaled to exactly 250x100 without keeping the aspect ratio or smoothing.
			Image image = new Image(uri.toString(), LARGURA, ALTURA, false, false);
			imageViewFile.setImage(image);
		}
	}

	/**
	 * Verifica se o {@link Pane} deve ser adicionado no {@link Pane} pai ou
	 * removido.
	 * 
	 * @param paneParent
	 *            {@link Pane} pai.
	 * @param paneChild
	 *            {@link Pane} que será adicionado ao removido do {@link Pane}
	 *            pai.
	 * @param adicionar
	 *            Informa se o {@link Pane} deve ser adicionado ou removido.
	 */
	public static void adicionarOuRemoverPane(Pane paneParent, Pane paneChild, boolean adicionar) {
		if (adicionar) {
			if (!paneParent.getChildren().contains(paneChild)) {
				paneParent.getChildren().add(paneChild);
			}
		} else {
			paneParent.getChildren().remove(paneChild);
		}
	}

	/**
	 * Verifica se o {@link Pane} deve ser adicionado no {@link Pane} pai ou
	 * removido.
	 * 
	 * @param paneParent
	 *            {@link Pane} pai.
	 * @param paneChild
	 *            {@link Pane} que será adicionado ao removido do {@link Pane}
	 *            pai.
	 * @param adicionar
	 *            Informa se o {@link Pane} deve ser adicionado ou removido.
	 * @param position
	 *            Posição do elemento.
	 */
	public static void adicionarOuRemoverPane(Pane paneParent, Pane paneChild, boolean adicionar, int position) {
		if (adicionar) {
			if (!paneParent.getChildren().contains(paneChild)) {
				// The position must be between 0 and the current child count, or add throws
				// IndexOutOfBoundsException.
				paneParent.getChildren().add(position, paneChild);
			}
		} else {
			paneParent.getChildren().remove(paneChild);
		}
	}

	/**
	 * Remove o {@link Pane} no {@link Pane} pai.
	 * 
	 * @param paneParent
	 *            {@link Pane} pai.
	 * @param paneChild
	 *            {@link Pane} que será removido do {@link Pane} pai.
	 */
	public static void removerPane(Pane paneParent, Pane paneChild) {
		paneParent.getChildren().remove(paneChild);
	}

	/**
	 * Adiciona o {@link Pane} no {@link Pane} pai.
	 * 
	 * @param paneParent
	 *            {@link Pane} pai.
	 * @param paneChild
	 *            {@link Pane} que será adicionado do {@link Pane} pai.
	 */
	public static void adicionarPane(Pane paneParent, Pane paneChild) {
		if (!paneParent.getChildren().contains(paneChild)) {
			paneParent.getChildren().add(paneChild);
		}
	}

	/**
	 * Verifica se a {@link Tab} deve ser adicionada na {@link TabPane} pai ou
	 * removida.
	 * 
	 * @param tabParent
	 *            {@link TabPane} pai.
	 * @param tabChild
	 *            {@link Tab} que será adicionada ao removida do {@link Pane}
	 *            pai.
	 * @param adicionar
	 *            Informa se o {@link Tab} deve ser adicionado ou removido.
	 */
	public static void adicionarOuRemoverTab(TabPane tabParent, Tab tabChild, boolean adicionar) {
		if (adicionar) {
			if (!tabParent.getTabs().contains(tabChild)) {
				tabParent.getTabs().add(tabChild);
			}
		} else {
			tabParent.getTabs().remove(tabChild);
		}
	}

	/**
	 * 
	 * Adiciona o {@link TitledPane} no {@link Accordion} pai.
	 * 
	 * @param accordion
	 *            {@link Accordion} pai.
	 * @param titledPane
	 *            {@link Pane} que será adicionado do {@link Pane} pai.
	 * @param adicionar
	 *            Controla a alteração no componente.
	 */
	public static void adicionarOuRemoverTitledPane(Accordion accordion, TitledPane titledPane, boolean adicionar) {
		// Adding re-sorts all panes by node id, so every pane needs a non-null id or the
		// comparator throws NullPointerException.
		if (adicionar) {
			ObservableList<TitledPane> list = accordion.getPanes();
			if (!list.contains(titledPane)) {
				list.add(titledPane);
				Comparator<Node> comparator = Comparator.comparing(Node::getId);
				list.sort(comparator);
			}
		} else {
			accordion.getPanes().remove(titledPane);
		}
	}

	/**
	 * 
	 * Adiciona o {@link TitledPane} no {@link Accordion} pai em uma ordem
	 * pré-definida.
	 * 
	 * @param accordion
	 *            {@link Accordion} pai.
	 * @param pane
	 *            {@link Pane} que será adicionado do {@link Pane} pai.
	 * @param adicionar
	 *            Controla a alteração no componente.
	 */
	public static void adicionarOuRemoverTitledPaneOrdered(Accordion accordion, TitledPane pane, boolean adicionar) {
		// Unlike the sorted variant, the position comes from each pane's "indexLayout" property.
		ObservableList<TitledPane> list = accordion.getPanes();
		if (adicionar) {
			if (!list.contains(pane)) {
				safeAddTitledPane(pane, list);
			}
		} else {
			list.remove(pane);
		}
	}

	private static void safeAddTitledPane(TitledPane pane, ObservableList<TitledPane> list) {
		// The property is required and must hold an integer string, or this throws. A negative
		// index makes add throw.
		int index = Integer.parseInt(pane.getProperties().get(INDEX_LAYOUT).toString());
		// If the index is past the end, the pane is appended. With 2 panes and index 5, it lands
		// at position 2.
		if (list.size() >= index) {
			list.add(index, pane);
		} else {
			list.add(pane);
		}
	}

	public static boolean garantirExistenciaDiretorio(TextField diretorio, String mensagemValidacao) {
		return garantirExistenciaDiretorio(diretorio, mensagemValidacao, true);
	}

	/**
	 * When criarDiretorio is false, this returns true without checking anything. A null Boolean
	 * throws on unboxing.
	 */
	public static boolean garantirExistenciaDiretorio(TextField diretorio, String mensagemValidacao, Boolean criarDiretorio) {
		if (criarDiretorio) {
			File file = null;
			// A blank field passes null to Arquivo.garantirExistencia.
			if (StringUtils.isNotBlank(diretorio.getText())) {
				file = new File(diretorio.getText());
			}
			try {
				Arquivo.garantirExistencia(file, true);
			} catch (IllegalArgumentException | IOException e) {
				Mensagem.validacao(mensagemValidacao, "Ops! Você não escolheu o diretório!");
				LOGGER.error("Erro inesperado: " + e.getMessage(), e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Failures are logged and shown to the user, never rethrown.
	 */
	public static void salvarArquivo(File file, String conteudo) {
		try {
			Arquivo.salvarArquivo(file, conteudo);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			Mensagem.erro(e.getMessage());
		}
	}

	/**
	 * Verifica se a emissão de algum dos modelos informados está ativa.
	 */
	public static boolean isModeloAtivo(MainContext mainContext, MODELO_ME... modelosDisponiveis) {
		// With no models given, the result is false.
		return Arrays.stream(modelosDisponiveis)
				.anyMatch(modelo -> mainContext.getEmissaoFromModelo(modelo).getValue());
	}

	public static void aumentarValorTextField(TextField textField) {
		// Non-numeric text throws NumberFormatException. Integer.MAX_VALUE + 1 wraps to
		// Integer.MIN_VALUE.
		final int novoValor = Integer.parseInt(textField.getText()) + 1;
		textField.setText(Integer.toString(novoValor));
	}

	public static void diminuirValorTextField(TextField textField) {
		// Non-numeric text throws NumberFormatException. Integer.MIN_VALUE - 1 wraps to
		// Integer.MAX_VALUE.
		final int novoValor = Integer.parseInt(textField.getText()) - 1;
		textField.setText(Integer.toString(novoValor));
	}
}
