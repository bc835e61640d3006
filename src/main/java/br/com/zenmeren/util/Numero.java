package br.com.zenmeren.util;

/**
 * Validações numéricas.
 */
public final class Numero {

	private Numero() {
	}

	/**
	 * Aceita o CNPJ com ou sem máscara; ver UCpfCnpj.isValidCNPJ.
	 */
	public static boolean validarCNPJ(String cnpj) {
		return UCpfCnpj.isValidCNPJ(cnpj);
	}

}
