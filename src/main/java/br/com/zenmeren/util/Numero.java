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

	/**
	 * Dígito verificador módulo 11. Pesos a partir do último dígito: 2, 3, ... até pesoMaximo,
	 * recomeçando em 2 (no CPF chegam a 11 sem recomeçar; no CNPJ e na chave de acesso recomeçam
	 * depois do 9). Resto 0 ou 1 dá o dígito 0.
	 */
	public static int digitoModulo11(String numeros, int pesoMaximo) {
		int soma = 0;
		for (int i = 0; i < numeros.length(); i++) {
			int distancia = numeros.length() - i;
			soma += (numeros.charAt(i) - '0') * ((distancia - 1) % (pesoMaximo - 1) + 2);
		}
		int resto = soma % 11;
		return resto < 2 ? 0 : 11 - resto;
	}

}
