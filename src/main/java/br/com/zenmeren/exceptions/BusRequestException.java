package br.com.zenmeren.exceptions;

/**
 * Falha de uma requisição ao servidor central; a mensagem é mostrada ao usuário.
 */
public class BusRequestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Status HTTP (ou o "status" da resposta) que causou a falha. */
	private final int status;

	public BusRequestException(String message, int status) {
		super(message);
		this.status = status;
	}

}
