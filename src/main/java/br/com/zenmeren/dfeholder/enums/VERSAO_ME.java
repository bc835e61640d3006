package br.com.zenmeren.dfeholder.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Versões de leiaute por modelo, em ordem crescente dentro de cada modelo, com as operações em que
 * valem. Versões não vigentes ficam fora das listas de escolha.
 */
public enum VERSAO_ME {
	NFE_4_00(MODELO_ME.NFE, "4.00", true, OPERACAO.ENVIO, OPERACAO.INUTILIZACAO),
	NFCE_4_00(MODELO_ME.NFCE, "4.00", true, OPERACAO.ENVIO, OPERACAO.INUTILIZACAO),
	CTE_3_00(MODELO_ME.CTE, "3.00", false, OPERACAO.ENVIO, OPERACAO.INUTILIZACAO),
	CTE_4_00(MODELO_ME.CTE, "4.00", true, OPERACAO.ENVIO, OPERACAO.INUTILIZACAO),
	MDFE_3_00(MODELO_ME.MDFE, "3.00", true, OPERACAO.ENVIO),
	SAT_0_07(MODELO_ME.SAT_CFE, "0.07", true, OPERACAO.ENVIO),
	SAT_0_08(MODELO_ME.SAT_CFE, "0.08", true, OPERACAO.ENVIO),
	NFSE_1_00(MODELO_ME.NFSE, "1.00", true, OPERACAO.ENVIO);

	private final MODELO_ME modelo;
	private final String versao;
	private final boolean vigente;
	private final List<OPERACAO> operacoes;

	private VERSAO_ME(MODELO_ME modelo, String versao, boolean vigente, OPERACAO... operacoes) {
		this.modelo = modelo;
		this.versao = versao;
		this.vigente = vigente;
		this.operacoes = Arrays.asList(operacoes);
	}

	public String getVersao() {
		return versao;
	}

	/**
	 * Textos das versões do modelo para a operação, em ordem crescente; com apenasVigentes, só as
	 * versões ainda em vigor.
	 */
	public static List<String> getVersoes(MODELO_ME modelo, boolean apenasVigentes, OPERACAO operacao) {
		List<String> versoes = new ArrayList<>();
		for (VERSAO_ME v : values()) {
			if (v.modelo == modelo && v.operacoes.contains(operacao) && (v.vigente || !apenasVigentes)) {
				versoes.add(v.versao);
			}
		}
		return versoes;
	}

	/**
	 * A versão mais recente do modelo para a operação, ou null se não houver.
	 */
	public static VERSAO_ME getUltimaVersao(MODELO_ME modelo, OPERACAO operacao) {
		VERSAO_ME ultima = null;
		for (VERSAO_ME v : values()) {
			if (v.modelo == modelo && v.operacoes.contains(operacao)) {
				ultima = v;
			}
		}
		return ultima;
	}
}
