package br.com.zenmeren.me.impressao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;

/**
 * Modelos de impressao (Jasper) dos documentos auxiliares, com o nome dado aos arquivos
 * personalizados de cada um; null quando o documento nao tem aquele modelo.
 */
public enum DocumentoAuxiliar {
	JASPER_DAME_OLD(MODELO_ME.NFE, "danfe-custom", "subdanfe-custom"),
	JASPER_DANFCE(MODELO_ME.NFCE, "danfce-custom", "subdanfce-custom"),
	JASPER_DANFSE(MODELO_ME.NFSE, "danfse-custom", null),
	JASPER_DACTE(MODELO_ME.CTE, "dacte-custom", "subdacte-custom"),
	JASPER_DAMDFE(MODELO_ME.MDFE, "damdfe-custom", "subdamdfe-custom");

	private final MODELO_ME modelo;
	private final String nomeDameCustom;
	private final String nomeSubdameCustom;

	private DocumentoAuxiliar(MODELO_ME modelo, String nomeDameCustom, String nomeSubdameCustom) {
		this.modelo = modelo;
		this.nomeDameCustom = nomeDameCustom;
		this.nomeSubdameCustom = nomeSubdameCustom;
	}

	public String getNomeDameCustom() {
		return nomeDameCustom;
	}

	public String getNomeSubdameCustom() {
		return nomeSubdameCustom;
	}

	/**
	 * Documento do modelo, ou null se o modelo nao tiver documento auxiliar.
	 */
	static DocumentoAuxiliar fromModelo(MODELO_ME modelo) {
		for (DocumentoAuxiliar documento : values()) {
			if (documento.modelo == modelo) {
				return documento;
			}
		}
		return null;
	}
}
