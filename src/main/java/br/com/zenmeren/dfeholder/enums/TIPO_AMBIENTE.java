package br.com.zenmeren.dfeholder.enums;

/**
 * Ambiente de emissão dos documentos fiscais (tpAmb): 1 produção, 2 homologação.
 */
public enum TIPO_AMBIENTE {
	PRODUCAO(1, "Produção"),
	HOMOLOGACAO(2, "Homologação");

	private final int value;
	private final String texto;

	private TIPO_AMBIENTE(int value, String texto) {
		this.value = value;
		this.texto = texto;
	}

	public int getValue() {
		return value;
	}

	public String getValueString() {
		return Integer.toString(value);
	}

	public String getTexto() {
		return texto;
	}

	public boolean isProducao() {
		return this == PRODUCAO;
	}

	public boolean isHomologacao() {
		return this == HOMOLOGACAO;
	}

	/**
	 * Aceita o código em texto ("1"/"2") ou o texto de exibição. Devolve null se nada coincidir.
	 */
	public static TIPO_AMBIENTE fromValue(String value) {
		for (TIPO_AMBIENTE tipo : values()) {
			if (tipo.getValueString().equals(value) || tipo.getTexto().equals(value)) {
				return tipo;
			}
		}
		return null;
	}

	/**
	 * Devolve null para um código desconhecido ou nulo.
	 */
	public static TIPO_AMBIENTE fromValue(Integer value) {
		for (TIPO_AMBIENTE tipo : values()) {
			if (value != null && tipo.value == value) {
				return tipo;
			}
		}
		return null;
	}

	/**
	 * Procura pelo texto de exibição. Devolve null se nada coincidir.
	 */
	public static TIPO_AMBIENTE fromText(String texto) {
		for (TIPO_AMBIENTE tipo : values()) {
			if (tipo.getTexto().equals(texto)) {
				return tipo;
			}
		}
		return null;
	}
}
