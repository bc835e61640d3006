/*
 * Pairs each tpEmis type with display text that begins with its code, plus a flag; every constant
 * except SEFAZ_NORMAL is a contingency.
 */
package br.com.zenmeren.dfeholder.enums;

/**
 * Tipo de emissão (tpEmis): normal pela SEFAZ ou uma das contingências.
 */
public enum TIPO_EMISSAO {
	SEFAZ_NORMAL("1 - Emissão normal", false),
	FS("2 - Contingência FS-IA", true),
	FSDA("5 - Contingência FS-DA", true),
	OFF_NFCE("9 - Contingência off-line NFC-e", true);

	private final String descricao;
	private final boolean contingencia;

	private TIPO_EMISSAO(String descricao, boolean contingencia) {
		this.descricao = descricao;
		this.contingencia = contingencia;
	}

	public String getDescricao() {
		return descricao;
	}

	public boolean isContingencia() {
		return contingencia;
	}
}
