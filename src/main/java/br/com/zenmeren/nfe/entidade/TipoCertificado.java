package br.com.zenmeren.nfe.entidade;

import java.util.Arrays;
import java.util.List;

/**
 * Tipo do certificado digital da filial e o tipo de keystore gravado em CERTIFICADO_TIPO.
 */
public enum TipoCertificado {
	A1("PKCS12"),
	A3("PKCS11"),
	NUVEM("NUVEM");

	private final String keystoreType;

	private TipoCertificado(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	public String getKeystoreType() {
		return keystoreType;
	}

	/**
	 * Os tipos locais que o usuário escolhe na tela; o da nuvem tem opção própria.
	 */
	public static List<TipoCertificado> getCertificadosDfeClient() {
		return Arrays.asList(A1, A3);
	}

	public static boolean isNuvem(String keystoreType) {
		return NUVEM.keystoreType.equalsIgnoreCase(keystoreType);
	}

	/**
	 * Compara ignorando maiúsculas; um tipo em branco ou desconhecido dá A1, o padrão da tela.
	 */
	public static TipoCertificado fromKeystore(String keystoreType) {
		for (TipoCertificado tipo : values()) {
			if (tipo.keystoreType.equalsIgnoreCase(keystoreType)) {
				return tipo;
			}
		}
		return A1;
	}
}
