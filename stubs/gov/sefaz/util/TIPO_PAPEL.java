package gov.sefaz.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for outside code (gov.sefaz.util): paper types offered for printing.
 */
public enum TIPO_PAPEL {
	A4("A4"),
	A5("A5"),
	CARTA("Carta"),
	B0("B0");

	private final String nome;

	private TIPO_PAPEL(String nome) {
		this.nome = nome;
	}

	public String getNome() {
		return nome;
	}

	public static TIPO_PAPEL padrao() {
		return A4;
	}

	public static List<String> stringValues() {
		List<String> nomes = new ArrayList<>();
		for (TIPO_PAPEL papel : values()) {
			nomes.add(papel.getNome());
		}
		return nomes;
	}
}
