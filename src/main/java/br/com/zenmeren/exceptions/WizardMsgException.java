package br.com.zenmeren.exceptions;

/**
 * Exce&ccedil;&atilde;o destinada apenas a ser apresentada ao usu&aacute;rio
 *
 */
public class WizardMsgException extends WizardException{
	
	private static final long serialVersionUID = 1L;

	/**
	 * As a subclass, this is also caught by WizardException handlers, so catch it first.
	 */
	public WizardMsgException(String mensagem, Throwable t) {
		super(mensagem, t);
	}
	
	public WizardMsgException(String mensagem) {
		super(mensagem);
	}

}
