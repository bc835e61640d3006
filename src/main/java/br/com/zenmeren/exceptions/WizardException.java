/*
 * A checked exception with a message and an optional cause, extended by WizardMsgException.
 */
package br.com.zenmeren.exceptions;

public class WizardException extends Exception{
	private static final long serialVersionUID = 1L;

	public WizardException(String mensagem) {
		super(mensagem);
	}
	
	public WizardException(String mensagem, Throwable t) {
		super(mensagem, t);
	}

}
