/*
 * Wraps a 44-digit access key and reads the issuer's state, CNPJ and model from fixed positions.
 * The constructor accepts any text, and the getters assume that layout: text shorter than 22
 * characters makes substring throw.
 */
package br.com.zenmeren.dfeholder.util;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

/**
 * Chave de acesso de 44 digitos: cUF(2) AAMM(4) CNPJ(14) mod(2) serie(3) nNF(9) tpEmis(1) cNF(8)
 * cDV(1), sendo cDV o digito verificador modulo 11 dos 43 anteriores.
 */
public class ChaveAcesso {

	private static final int TAMANHO = 44;
	private static final int PESO_MAXIMO = 9;

	private final String chave;

	public ChaveAcesso(String chave) {
		this.chave = chave;
	}

	/**
	 * Needs exactly 44 digits, with the last equal to the modulo-11 digit of the first 43 using
	 * weights up to 9; subtracting '0' turns that last char into its digit value. Null fails.
	 */
	public static boolean isValidChaveAcesso(String chave) {
		return chave != null && chave.matches("\\d{" + TAMANHO + "}")
				&& Numero.digitoModulo11(chave.substring(0, TAMANHO - 1), PESO_MAXIMO) == chave.charAt(TAMANHO - 1) - '0';
	}

	public UF getUfEmitente() {
		String codigo = chave.substring(0, 2);
		for (UF uf : UF.values()) {
			if (uf.getCodIbgeString().equals(codigo)) {
				return uf;
			}
		}
		return null;
	}

	public UCpfCnpj getCnpjEmitente() {
		return new UCpfCnpj(chave.substring(6, 20));
	}

	/**
	 * Characters 20–21 hold the model code; a code with no match, such as 99, gives null through
	 * MODELO_ME.fromCodigo.
	 */
	public MODELO_ME getModelo() {
		return MODELO_ME.fromCodigo(Integer.valueOf(chave.substring(20, 22)));
	}

	public String getNoMask() {
		return chave;
	}

	@Override
	public String toString() {
		return chave;
	}
}
