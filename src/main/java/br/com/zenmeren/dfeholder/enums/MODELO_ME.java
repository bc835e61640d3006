package br.com.zenmeren.dfeholder.enums;

/**
 * Modelos de documento fiscal eletrônico tratados pelo DFe Client. A NFS-e não tem código de
 * modelo nacional, por isso seu código é null.
 */
public enum MODELO_ME {
	NFE("55", "NF-e", "DANFE"),
	NFCE("65", "NFC-e", "DANFCE"),
	CTE("57", "CT-e", "DACTE"),
	MDFE("58", "MDF-e", "DAMDFE"),
	SAT_CFE("59", "CF-e SAT", "Extrato CF-e SAT"),
	NFSE(null, "NFS-e", "DANFSE");

	private final String codigoModelo;
	private final String descricao;
	private final String nomeDame;

	private MODELO_ME(String codigoModelo, String descricao, String nomeDame) {
		this.codigoModelo = codigoModelo;
		this.descricao = descricao;
		this.nomeDame = nomeDame;
	}

	public String getCodigoModelo() {
		return codigoModelo;
	}

	public Integer getCodigoModeloAsInteger() {
		return codigoModelo != null ? Integer.valueOf(codigoModelo) : null;
	}

	public String getValue() {
		return codigoModelo;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getNomeDame() {
		return nomeDame;
	}

	public boolean isNfeNfce() {
		return this == NFE || this == NFCE;
	}

	public boolean isCte() {
		return this == CTE;
	}

	/**
	 * Modelos com destinatário, os que admitem inutilização de numeração.
	 */
	public boolean isModeloComDestinatario() {
		return this == NFE || this == NFCE || this == CTE;
	}

	/**
	 * Devolve null para um código nulo ou desconhecido.
	 */
	public static MODELO_ME fromCodigo(Integer codigo) {
		for (MODELO_ME modelo : values()) {
			if (codigo != null && codigo.equals(modelo.getCodigoModeloAsInteger())) {
				return modelo;
			}
		}
		return null;
	}

	/**
	 * Procura pelo texto de getDescricao. Devolve null se nada coincidir.
	 */
	public static MODELO_ME fromDescricao(String descricao) {
		for (MODELO_ME modelo : values()) {
			if (modelo.descricao.equals(descricao)) {
				return modelo;
			}
		}
		return null;
	}
}
