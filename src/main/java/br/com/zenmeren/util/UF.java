package br.com.zenmeren.util;

import java.util.Arrays;
import java.util.List;

/**
 * As 27 unidades federativas com o código IBGE de cada uma. Não há códigos que não sejam estados
 * (Ambiente Nacional, exterior), pois todas as listas da tela são de estados.
 */
public enum UF {
	AC(12),
	AL(27),
	AM(13),
	AP(16),
	BA(29),
	CE(23),
	DF(53),
	ES(32),
	GO(52),
	MA(21),
	MG(31),
	MS(50),
	MT(51),
	PA(15),
	PB(25),
	PE(26),
	PI(22),
	PR(41),
	RJ(33),
	RN(24),
	RO(11),
	RR(14),
	RS(43),
	SC(42),
	SE(28),
	SP(35),
	TO(17);

	private final int codIbge;

	private UF(int codIbge) {
		this.codIbge = codIbge;
	}

	public String getSigla() {
		return name();
	}

	public int getCodIbge() {
		return codIbge;
	}

	public String getCodIbgeString() {
		return Integer.toString(codIbge);
	}

	/**
	 * Devolve null para uma sigla desconhecida.
	 */
	public static UF fromSigla(String sigla) {
		for (UF uf : values()) {
			if (uf.name().equals(sigla)) {
				return uf;
			}
		}
		return null;
	}

	/**
	 * Só os estados; como todas as constantes são estados, são todas elas.
	 */
	public static List<UF> getSomenteEstados() {
		return Arrays.asList(values());
	}
}
