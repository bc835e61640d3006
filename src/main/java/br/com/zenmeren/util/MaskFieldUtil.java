/*
 * Installs listeners on JavaFX text controls that mask or restrict what the user types, and builds
 * required-field messages. The date and CNPJ/CPF masks first call maxField, so the length rollback
 * listener is registered before the formatting listener. Each formatter rewrites the text with
 * setText inside its own listener, which fires the listeners again, so each one skips a value that
 * is already at full length. positionCaret then moves the caret to the end on a later pulse.
 */
package br.com.zenmeren.util;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;

public final class MaskFieldUtil {

    private static final int TAMANHO_MAXIMO_DATA = 10;
	private static final int TAMANHO_MAXIMO_CNPJ = 18;
    private static final int TAMANHO_MAXIMO_CPF = 14;

    private MaskFieldUtil() { }

    /**
     * Joins several names with " e " into the plural message, so ("Nome", "CPF") gives "Os campos
     * Nome e CPF são obrigatórios...". A single name gets the singular message, and an empty array
     * fails at nomeCampos[0] with ArrayIndexOutOfBoundsException.
     */
    public static String textEmptyField(String... nomeCampos) {
        if (nomeCampos.length > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nomeCampos.length; i++) {
                sb.append(nomeCampos[i]);
                if (i != (nomeCampos.length - 1))
                    sb.append(" e ");
            }
            return "Os campos " + sb + " são obrigatórios e não foram preenchidos. Preencha os campos e tente novamente.";
        } else
            return "O campo " + nomeCampos[0] + " é obrigatório e não foi preenchido. Preencha o campo e tente novamente.";
    }

    public static void dateField(TextField textField) {
        maxField(textField, TAMANHO_MAXIMO_DATA);
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            // A value of exactly 10 characters is left alone, so a finished dd/mm/yyyy set by this
            // listener is not reformatted again. Otherwise, if Texto.removerFormatacao yields
            // "12052", the first replace gives "12/052" and the second gives "12/05/2".
            if (newValue.length() != TAMANHO_MAXIMO_DATA) {
                String value = Texto.removerFormatacao(newValue);
                value = value.replaceFirst("(\\d{2})(\\d)", "$1/$2");
                value = value.replaceFirst("(\\d{2})\\/(\\d{2})(\\d)", "$1/$2/$3");
                textField.setText(value);
                positionCaret(textField);
            }
        });
    }

    public static void numericField(TextField textField) {
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            // StringUtils.defaultString returns the first argument unless it is null, in which
            // case it falls back to the digits of the previous text.
            String numero = StringUtils.defaultString(Texto.removerNaoNumericos(newValue),Texto.removerNaoNumericos(oldValue));
            textField.setText(numero);
        });
    }

	public static void cnpjField(TextField textField) {
		maxField(textField, TAMANHO_MAXIMO_CNPJ);
		textField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Up to 14 characters are masked as CPF (000.000.000-00), and longer text is masked as
			// CNPJ. For example, 15 digits "123456789012345" pass through the four replaces to
			// become "12.345.678/9012-345". Exactly 18 characters are left untouched.
			if (newValue.length() <= TAMANHO_MAXIMO_CPF) {
				String cnpjTratado = Texto.removerFormatacao(newValue);
				cnpjTratado = cnpjTratado.replaceFirst("(\\d{3})(\\d)", "$1.$2");
				cnpjTratado = cnpjTratado.replaceFirst("(\\d{3})\\.(\\d{3})(\\d)", "$1.$2.$3");
				cnpjTratado = cnpjTratado.replaceFirst("\\.(\\d{3})(\\d)", ".$1-$2");
				textField.setText(cnpjTratado);
				positionCaret(textField);
			} else if (newValue.length() != TAMANHO_MAXIMO_CNPJ) {
				String cnpjTratado = Texto.removerFormatacao(newValue);
				cnpjTratado = cnpjTratado.replaceFirst("(\\d{2})(\\d)", "$1.$2");
				cnpjTratado = cnpjTratado.replaceFirst("(\\d{2})\\.(\\d{3})(\\d)", "$1.$2.$3");
				cnpjTratado = cnpjTratado.replaceFirst("\\.(\\d{3})(\\d)", ".$1/$2");
				cnpjTratado = cnpjTratado.replaceFirst("(\\d{4})(\\d)", "$1-$2");
				textField.setText(cnpjTratado);
				positionCaret(textField);
			}
		});
	}
	
    /**
     * Deferred with Platform.runLater so it runs after the current text change has finished, and
     * the caret lands after the last character of the rewritten text.
     */
    private static void positionCaret(TextField textField) {
        Platform.runLater(() -> textField.positionCaret(textField.getText().length()));
    }

    /**
     * Any length violation or a null text restores the previous value. Node types other than
     * TextField and TextArea get no listener.
     */
    public static void maxField(final Node field, final Integer length) {
        if (field instanceof TextField) {
            TextField textField = ((TextField) field);
            textField.textProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == null || newValue.length() > length) {
                    textField.setText(oldValue);
                }
            });
        } else if (field instanceof TextArea) {
            TextArea textArea = ((TextArea) field);
            textArea.textProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == null || newValue.length() > length) {
                    textArea.setText(oldValue);
                }
            });
        }

    }

    /**
     * Numeric filtering is registered first. Any value below min, or an empty text, is replaced,
     * so with min 5, typing 3 or deleting all leaves "5".
     */
    public static void minValueNumericField(TextField textField, int min) {
        MaskFieldUtil.numericField(textField);
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Integer.parseInt throws NumberFormatException inside the listener when the digits
            // exceed the int range, for example eleven nines.
            if(StringUtils.isBlank(newValue) || Integer.parseInt(newValue) < min){
                textField.setText(String.valueOf(min));
            }
        });
    }
}
