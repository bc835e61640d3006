package br.com.zenmeren.impressao.configuracao;

import java.util.ArrayList;
import java.util.List;

/**
 * Marca da impressora térmica na impressão via DLL; getNome() é o texto gravado na configuração e
 * mostrado na tela.
 */
public enum MARCA_IMPRESSORA {
	EPSON,
	BEMATECH,
	ELGIN,
	DARUMA;

	public String getNome() {
		return name();
	}

	public static MARCA_IMPRESSORA padrao() {
		return EPSON;
	}

	public static List<String> stringValues() {
		List<String> nomes = new ArrayList<>();
		for (MARCA_IMPRESSORA marca : values()) {
			nomes.add(marca.name());
		}
		return nomes;
	}
}
