package br.com.zenmeren.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Utilitários de texto usados nas máscaras de campos e na montagem de identificadores.
 */
public final class Texto {

	private Texto() {
	}

	/**
	 * Tira os caracteres de máscara (ponto, barra, hífen, parênteses e espaços).
	 */
	public static String removerFormatacao(String texto) {
		return texto.replaceAll("[./\\-()\\s]", "");
	}

	/**
	 * Mantém só os dígitos de 0 a 9. Devolve null somente para null.
	 */
	public static String removerNaoNumericos(String texto) {
		return texto == null ? null : texto.replaceAll("\\D", "");
	}

	/**
	 * Completa à esquerda com o preenchimento até a largura e corta o que passar dela, por exemplo
	 * ("25", 9, "0") dá "000000025".
	 */
	public static String alinhaDireitaTruncado(String texto, int largura, String preenchimento) {
		return StringUtils.left(StringUtils.leftPad(texto, largura, preenchimento), largura);
	}

}
