package br.com.zenmeren.nfe;

import br.com.zenmeren.me.util.MTPConfig;

/**
 * Holder of the document engine's configuration keys (ME_KEYS), read and written through MTPConfig.
 */
public final class MEConfig {

	private static final String VALOR_FALSO = "false";

	private MEConfig() {
	}

	public enum ME_KEYS implements MTPConfig.Chave {
		ASSINATURA_CONTRIBUINTE_SAT,
		CNPJ_SOFTWARE_HOUSE,
		CODIGO_ATIVACAO_SAT,
		CONTINGENCIA_AUTOMATICA_NFCE_JUSTIFICATIVA,
		CONTINGENCIA_JUSTIFICATIVA,
		CONTINGENCIA_JUSTIFICATIVA_CTE,
		CONTINGENCIA_JUSTIFICATIVA_NFCE,
		CONTINGENCIA_TIMESTAMP_INICIO,
		CONTINGENCIA_TIMESTAMP_INICIO_NFCE,
		/** 0 = assíncrono, 1 = síncrono. */
		CONVERSOR_NFE310_INDSINC_PADRAO("0"),
		CTE_VERSAO_PREFERIDA("4.00"),
		/** Name of a DLL constant; blank means the SAT tab's own fallback. */
		DLL_INTEGRACAO_SAT,
		HABILITAR_GRAVAR_CFE_EMITIDO(VALOR_FALSO),
		HABILITAR_GRAVAR_PROC(VALOR_FALSO),
		HABILITAR_INTEGRACAO_SAT(VALOR_FALSO),
		MDFE_VERSAO_PREFERIDA("3.00"),
		NFCE_VERSAO_PREFERIDA("4.00"),
		NFE_VERSAO_PREFERIDA("4.00"),
		NFSE_VERSAO_PREFERIDA("1.00"),
		PASTA_BASE_GRAVAR_PROC,
		PASTA_BASE_GRAVA_CFE_EMITIDO,
		SEPARAR_CFE_POR_DATA(VALOR_FALSO),
		SEPARAR_PROC_POR_CNPJ(VALOR_FALSO),
		VERSAO_SAT("0.08");

		private final String valorDefault;

		ME_KEYS() {
			this("");
		}

		ME_KEYS(String valorDefault) {
			this.valorDefault = valorDefault;
		}

		@Override
		public String getValorDefault() {
			return valorDefault;
		}
	}
}
