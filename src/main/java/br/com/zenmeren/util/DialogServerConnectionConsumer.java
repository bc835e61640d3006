/*
 * Reports a server connection test result to the user: true shows a success message, while false
 * or null shows an error asking them to check the address, user, password and proxy settings.
 */
package br.com.zenmeren.util;

import java.util.function.Consumer;

public class DialogServerConnectionConsumer implements Consumer<Boolean> {

	private static final String TITLE_BAR = "Teste de conexão com o servidor";

	@Override
	public void accept(Boolean conexaoServidorOk) {
		if (conexaoServidorOk != null && conexaoServidorOk) {
			showDialogSuccess();
		} else {
			showDialogFail();
		}
	}

	private void showDialogSuccess() {
		Mensagem.sucesso("Conexão estabelecida com sucesso.", TITLE_BAR);
	}

	private void showDialogFail() {
		Mensagem.erro("Não foi possível estabelecer conexão com o servidor :'( \n\n"
				+ "Por favor, verifique novamente as configurações (endereço do servidor, usuário, senha e proxy) e tente novamente.",
				TITLE_BAR);
	}
}
