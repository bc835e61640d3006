package br.com.zenmeren.enums;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Escolhas de servidor central. Os hosts de homologação e produção vêm das propriedades de sistema
 * dfeclient.servidor.homologacao e dfeclient.servidor.producao (padrão: endereços locais); em OUTRO
 * o usuário digita a URL.
 */
public enum UrlServidor {
	HOMOLOGACAO("Homologação", "dfeclient.servidor.homologacao", "localhost:8085"),
	PRODUCAO("Produção", "dfeclient.servidor.producao", "localhost:8086"),
	OUTRO("Outro", null, null);

	private final String descricao;
	private final String propriedadeHost;
	private final String hostPadrao;

	private UrlServidor(String descricao, String propriedadeHost, String hostPadrao) {
		this.descricao = descricao;
		this.propriedadeHost = propriedadeHost;
		this.hostPadrao = hostPadrao;
	}

	public static List<UrlServidor> getAll() {
		return Arrays.asList(values());
	}

	/**
	 * A entrada cuja URL gerada, com ou sem SSL, é a informada; qualquer outra, inclusive em
	 * branco, é OUTRO.
	 */
	public static UrlServidor fromUrl(String url) {
		for (UrlServidor servidor : values()) {
			if (servidor.isHomOuProd()
					&& (servidor.getUrlCompleta(true).equals(url) || servidor.getUrlCompleta(false).equals(url))) {
				return servidor;
			}
		}
		return OUTRO;
	}

	public boolean isHomOuProd() {
		return propriedadeHost != null;
	}

	/**
	 * A URL da entrada de homologação ou produção; vazia para OUTRO, cuja URL é a digitada.
	 */
	public String getUrlCompleta(boolean usarSsl) {
		if (!isHomOuProd()) {
			return StringUtils.EMPTY;
		}
		return (usarSsl ? "https://" : "http://") + System.getProperty(propriedadeHost, hostPadrao);
	}

	@Override
	public String toString() {
		return descricao;
	}
}
