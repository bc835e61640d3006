package br.com.zenmeren.util.ui;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.paint.Paint;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;

/**
 * Célula com botão para determinada tabela
 *
 * @param <T> o tipo do item da tabela
 * @param <S> o tipo do cellItem
 */
public class ButtonCell<T, S> extends TableCell<T, S> {

    /**
     * One button per cell, reused on every updateItem as the table moves the cell between rows.
     */
    final Button cellButton = new Button();

	private BiFunction<FontAwesomeIconView, S, FontAwesomeIconView> decorator;

	/**
	 * A single icon view that the decorator changes in place; the decorator's return value is not
	 * used.
	 */
	private FontAwesomeIconView iconView = new FontAwesomeIconView();
    
	public ButtonCell(final Function<Integer, Object> action, String styleClass, FontAwesomeIcon icon, Paint fill) {
		// Fixed icon for every row; the cell item is ignored, and the fill is applied only when
		// not null.
		this(action, styleClass, (view, item) -> { 
			view.setIcon(icon);
			if (fill != null) {
				view.setFill(fill);
			}
			return view;
		});
	}

    /**
     * Cria uma {@link ButtonCell}.
     * @param action Ação do botão a ser executada quando o botão for clicado
     * @param styleClass Classe de estilo CSS para ser aplicado ao botão
     * @param decorator Ajusta o ícone do botão de acordo com o item da célula
     */
    public ButtonCell(final Function<Integer, Object> action, String styleClass, BiFunction<FontAwesomeIconView, S, FontAwesomeIconView> decorator) {
    	
    	// Only the decorator is checked; a null action fails only when the button is clicked.
    	if (decorator == null) {
    		throw new IllegalArgumentException("decorator não pode ser null");
    	}
    	
    	// This style class is added to every button cell, whatever styleClass is passed.
    	getStyleClass().add("check-box-table-cell");
        
    	if (StringUtils.isNotBlank(styleClass)) {
    	    cellButton.getStyleClass().add(styleClass);
    	}

    	// The index is read at click time, because the table may reuse this cell for a different
    	// row after creation.
    	cellButton.setOnAction(event -> action.apply(indexProperty().getValue()));
        cellButton.setCursor(Cursor.HAND);
        
        this.decorator = decorator;

        cellButton.setGraphic(iconView);
    }

    @Override
    protected void updateItem(S item, boolean empty) {
        super.updateItem(item, empty);

        // Empty rows show no button and the decorator is not called for them; a non-empty row may
        // still pass a null item.
        if(!empty) {
	        this.setTextAlignment(TextAlignment.CENTER);
	        this.decorator.apply(iconView, item);
            // Atacha o botão para a celula
            this.setGraphic(cellButton);
        } else {
            this.setGraphic(null);
        }

    }
    
    public static <T, S> Callback<TableColumn<T, S>, TableCell<T, S>> buildTrash(String styleClass, final Function<Integer, Object> action) {
    	return build(styleClass, FontAwesomeIcon.TRASH, Paint.valueOf("gray"), action);
    }
    
    public static <T, S> Callback<TableColumn<T, S>, TableCell<T, S>> buildEdit(String styleClass, final Function<Integer, Object> action) {
    	return build(styleClass, FontAwesomeIcon.EDIT, Paint.valueOf("gray"), action);
    }
    
    public static <T, S> Callback<TableColumn<T, S>, TableCell<T, S>> buildLock(String styleClass, final Function<Integer, Object> action) {
    	return build(styleClass, FontAwesomeIcon.LOCK, Paint.valueOf("gray"), action);
    }
    
    public static <T, S> Callback<TableColumn<T, S>, TableCell<T, S>> build(String styleClass, FontAwesomeIcon icon, Paint fill, final Function<Integer, Object> action) {
        // Each call from the column builds a new cell; all cells of the column share the same
        // action.
        return column -> new ButtonCell<>(action, styleClass, icon, fill);
    }
    
	public static <T, S> Callback<TableColumn<T, S>, TableCell<T, S>> build(String styleClass, BiFunction<FontAwesomeIconView, S, FontAwesomeIconView> decorator, final Function<Integer, Object> action) {
        return column -> new ButtonCell<>(action, styleClass, decorator);
    }
}
