package br.com.zenmeren.impressao.configuracao;

import java.util.ArrayList;
import java.util.List;

/**
 * Meio de comunicação com a impressora na impressão via DLL; getNome() é o texto gravado na
 * configuração e mostrado na tela.
 */
public enum TIPO_COMUNICACAO {
	USB,
	IP,
	COM,
	LPT;

	public String getNome() {
		return name();
	}

	public static TIPO_COMUNICACAO padrao() {
		return USB;
	}

	public static List<String> stringValues() {
		List<String> nomes = new ArrayList<>();
		for (TIPO_COMUNICACAO tipo : values()) {
			nomes.add(tipo.name());
		}
		return nomes;
	}
}
