/*
 * Lists the integration file layouts each document model accepts, and lets each entry act as an
 * MTPConfig key: the constant name is the key in the preferences file and valorDefault is the text
 * read when the file lacks it. MTPConfig.getBoolean on an entry therefore says whether that
 * converter is on.
 */
package br.com.zenmeren.dfeholder.enums;

import br.com.zenmeren.me.util.MTPConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Integration file layouts accepted per document model. Each value is also the configuration key
 * (MTPConfig) that tells whether its converter is on.
 */
public enum LAYOUT_INTEGRACAO implements MTPConfig.Chave {
	/**
	 * XML and TXT layouts default to "true" and JSON layouts to "false", so with no stored setting
	 * only the JSON converters are off.
	 */
	NFE_XML_OOBJ(MODELO_ME.NFE, "XML Oobj", "true"),
	NFE_TXT_NDD(MODELO_ME.NFE, "TXT NDD", "true"),
	NFE_JSON(MODELO_ME.NFE, "JSON", "false"),
	NFCE_XML_OOBJ(MODELO_ME.NFCE, "XML Oobj", "true"),
	NFCE_TXT_NDD(MODELO_ME.NFCE, "TXT NDD", "true"),
	NFCE_JSON(MODELO_ME.NFCE, "JSON", "false"),
	CTE_XML_OOBJ(MODELO_ME.CTE, "XML Oobj", "true"),
	CTE_JSON(MODELO_ME.CTE, "JSON", "false"),
	MDFE_XML_OOBJ(MODELO_ME.MDFE, "XML Oobj", "true"),
	MDFE_JSON(MODELO_ME.MDFE, "JSON", "false"),
	NFSE_XML_OOBJ(MODELO_ME.NFSE, "XML Oobj", "true"),
	NFSE_JSON(MODELO_ME.NFSE, "JSON", "false");

	private final MODELO_ME modelo;
	private final String nome;
	private final String valorDefault;

	LAYOUT_INTEGRACAO(MODELO_ME modelo, String nome, String valorDefault) {
		this.modelo = modelo;
		this.nome = nome;
		this.valorDefault = valorDefault;
	}

	/**
	 * Filters values() by model in declaration order; SAT_CFE has no entries, so it yields an
	 * empty list rather than null.
	 */
	public static List<LAYOUT_INTEGRACAO> getLayoutsPorModelo(MODELO_ME modelo) {
		List<LAYOUT_INTEGRACAO> layouts = new ArrayList<>();
		for (LAYOUT_INTEGRACAO layout : values()) {
			if (layout.modelo == modelo) {
				layouts.add(layout);
			}
		}
		return layouts;
	}

	public String getNome() {
		return nome;
	}

	@Override
	public String getValorDefault() {
		return valorDefault;
	}
}
