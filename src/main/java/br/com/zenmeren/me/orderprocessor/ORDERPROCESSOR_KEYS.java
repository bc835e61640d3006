package br.com.zenmeren.me.orderprocessor;

/**
 * Keys of the issuer's fixed data in a company's preferencias-<cnpj>.properties.
 */
public enum ORDERPROCESSOR_KEYS {
	EMIT_CNAE,
	EMIT_CRT,
	EMIT_ENDER_CEP,
	EMIT_ENDER_CMUN,
	EMIT_ENDER_FONE,
	EMIT_ENDER_NRO,
	EMIT_ENDER_SIGLA_UF,
	EMIT_ENDER_XBAIRRO,
	EMIT_ENDER_XCPL,
	EMIT_ENDER_XLGR,
	EMIT_ENDER_XMUN,
	EMIT_IE,
	EMIT_IEST,
	EMIT_IM,
	EMIT_XFANT,
	EMIT_XNOME,
	INDICADOR_PRESENCA,
	NAT_OP,
	SERIE
}
