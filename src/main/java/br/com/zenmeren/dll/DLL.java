package br.com.zenmeren.dll;

import java.util.ArrayList;
import java.util.List;

/**
 * Bibliotecas de comunicação com o equipamento SAT. O nome da constante é o valor gravado em
 * DLL_INTEGRACAO_SAT, e toString() é esse mesmo nome.
 */
public enum DLL {
	TANCA(true),
	SWEDA(true),
	MFE(false);

	private final boolean disponivelX64;

	private DLL(boolean disponivelX64) {
		this.disponivelX64 = disponivelX64;
	}

	/**
	 * Todas as bibliotecas existem em 32 bits; em 64 bits, só as que têm essa versão.
	 */
	public static List<DLL> listarDllsSat(boolean x64) {
		List<DLL> dlls = new ArrayList<>();
		for (DLL dll : values()) {
			if (!x64 || dll.disponivelX64) {
				dlls.add(dll);
			}
		}
		return dlls;
	}
}
