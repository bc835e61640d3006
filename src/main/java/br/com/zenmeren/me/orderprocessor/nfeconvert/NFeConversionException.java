package br.com.zenmeren.me.orderprocessor.nfeconvert;

/**
 * Falha ao ler ou gravar dados de documentos, com a mensagem mostrada ao usuario.
 */
public class NFeConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public NFeConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
