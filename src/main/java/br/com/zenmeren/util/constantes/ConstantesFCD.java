package br.com.zenmeren.util.constantes;

import java.io.File;

/**
 * Constantes de certificado digital.
 */
public final class ConstantesFCD {

	private ConstantesFCD() {
	}

	/**
	 * Tokens e cartões A3 comuns com a biblioteca PKCS#11 que o driver instala no Linux e o slot
	 * usado quando o usuário não informa outro.
	 */
	public enum A3_MODELOS_HARDWARE {
		SAFENET_ETOKEN("SafeNet eToken", "/usr/lib/libeToken.so", 0),
		SAFESIGN("SafeSign (cartões e tokens)", "/usr/lib/libaetpkss.so", 0),
		OPENSC("OpenSC (leitora de cartão)", "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so", 0),
		SOFTHSM2("SoftHSM2 (token de teste)", "/usr/lib/softhsm/libsofthsm2.so", 0);

		private final String nome;
		private final String biblioteca;
		private final int slotPadrao;

		private A3_MODELOS_HARDWARE(String nome, String biblioteca, int slotPadrao) {
			this.nome = nome;
			this.biblioteca = biblioteca;
			this.slotPadrao = slotPadrao;
		}

		public String getNome() {
			return nome;
		}

		public String getBiblioteca() {
			return biblioteca;
		}

		public int getSlotPadrao() {
			return slotPadrao;
		}

		/**
		 * Devolve null se nenhum modelo tiver esse nome.
		 */
		public static A3_MODELOS_HARDWARE fromNome(String nome) {
			for (A3_MODELOS_HARDWARE modelo : values()) {
				if (modelo.nome.equals(nome)) {
					return modelo;
				}
			}
			return null;
		}

		/**
		 * Recebe o caminho gravado em CERTIFICADO_CAMINHO_DLL: o caminho absoluto do primeiro token
		 * de getBiblioteca(). Devolve null se nenhum modelo coincidir.
		 */
		public static A3_MODELOS_HARDWARE fromBiblioteca(String caminho) {
			for (A3_MODELOS_HARDWARE modelo : values()) {
				String arquivo = modelo.biblioteca.split("[\r\n\t ]+")[0];
				if (new File(arquivo).getAbsolutePath().equals(caminho)) {
					return modelo;
				}
			}
			return null;
		}
	}
}
