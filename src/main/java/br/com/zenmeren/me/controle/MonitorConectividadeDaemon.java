package br.com.zenmeren.me.controle;

/**
 * Estados da conectividade com o servidor central mostrados na janela e no ícone da bandeja.
 */
public final class MonitorConectividadeDaemon {

	private MonitorConectividadeDaemon() {
	}

	public enum STATUS_CONEXAO {
		CONEXAO_OK,
		FALHA_CONEXAO_MOM,
		INTERNET_FORA
	}
}
