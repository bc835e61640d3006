package br.com.zenmeren.nfe;

/**
 * Constantes da NF-e usadas pelo DFe Client.
 */
public final class CtesNFE {

	private CtesNFE() {
	}

	/**
	 * Indicador de processamento (indSinc): 0 assíncrono, 1 síncrono.
	 */
	public enum INDSINC_ME {
		ASSINCRONO(0),
		SINCRONO(1);

		private final int value;

		private INDSINC_ME(int value) {
			this.value = value;
		}

		public boolean isSincrono() {
			return this == SINCRONO;
		}

		/**
		 * Qualquer valor que não seja o síncrono, inclusive null, dá ASSINCRONO.
		 */
		public static INDSINC_ME from(Integer value) {
			return value != null && value == SINCRONO.value ? SINCRONO : ASSINCRONO;
		}
	}
}
