package gov.sefaz.util;

import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Stand-in for outside code (gov.sefaz.util): the printers installed on this machine, read through
 * javax.print.
 */
public class Impressora {

	private final PrintService servico;

	private Impressora(PrintService servico) {
		this.servico = servico;
	}

	public static List<Impressora> getImpressoras() {
		List<Impressora> impressoras = new ArrayList<>();
		for (PrintService servico : PrintServiceLookup.lookupPrintServices(null, null)) {
			impressoras.add(new Impressora(servico));
		}
		return impressoras;
	}

	/**
	 * The installed printer with this name, or null if there is none.
	 */
	public static Impressora getImpressora(String nome) {
		for (Impressora impressora : getImpressoras()) {
			if (impressora.getNome().equals(nome)) {
				return impressora;
			}
		}
		return null;
	}

	public String getNome() {
		return servico.getName();
	}
}
