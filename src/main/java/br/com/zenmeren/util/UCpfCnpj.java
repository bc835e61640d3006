package br.com.zenmeren.util;

import org.apache.commons.lang3.StringUtils;

/**
 * CPF ou CNPJ: aceita o texto com ou sem máscara e guarda só os dígitos.
 */
public class UCpfCnpj {

	private static final int TAMANHO_CPF = 11;
	private static final int TAMANHO_CNPJ = 14;
	private static final int PESO_MAXIMO_CPF = 11;
	private static final int PESO_MAXIMO_CNPJ = 9;

	private final String digitos;

	public UCpfCnpj(String cpfCnpj) {
		this.digitos = Texto.removerNaoNumericos(cpfCnpj);
	}

	/**
	 * Devolve null quando o texto não tem 11 (CPF) nem 14 (CNPJ) dígitos.
	 */
	public static UCpfCnpj parse(String cpfCnpj) {
		UCpfCnpj valor = new UCpfCnpj(cpfCnpj);
		int tamanho = StringUtils.length(valor.digitos);
		return tamanho == TAMANHO_CPF || tamanho == TAMANHO_CNPJ ? valor : null;
	}

	public String getNoMask() {
		return digitos;
	}

	public String getWithMask() {
		return getWithMask(digitos);
	}

	/**
	 * 14 dígitos viram 00.000.000/0000-00 e 11 dígitos 000.000.000-00; outro texto volta como veio.
	 */
	public static String getWithMask(String cpfCnpj) {
		String numeros = Texto.removerNaoNumericos(cpfCnpj);
		if (StringUtils.length(numeros) == TAMANHO_CNPJ) {
			return numeros.replaceFirst("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5");
		} else if (StringUtils.length(numeros) == TAMANHO_CPF) {
			return numeros.replaceFirst("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
		}
		return cpfCnpj;
	}

	public static boolean isValidCNPJ(String cnpj) {
		return isValido(Texto.removerFormatacao(cnpj), TAMANHO_CNPJ, PESO_MAXIMO_CNPJ);
	}

	public static boolean isValidCpf(String cpf) {
		return isValido(Texto.removerFormatacao(cpf), TAMANHO_CPF, PESO_MAXIMO_CPF);
	}

	/**
	 * Os dois últimos dígitos são verificadores (módulo 11) dos anteriores. Sequências de um só
	 * dígito, como 111.111.111-11, são recusadas.
	 */
	private static boolean isValido(String numeros, int tamanho, int pesoMaximo) {
		if (!numeros.matches("\\d{" + tamanho + "}") || numeros.chars().distinct().count() == 1) {
			return false;
		}
		String base = numeros.substring(0, tamanho - 2);
		base += Numero.digitoModulo11(base, pesoMaximo);
		base += Numero.digitoModulo11(base, pesoMaximo);
		return base.equals(numeros);
	}

}
