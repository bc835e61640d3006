/*
 * Checks that TIPO_AMBIENTE.fromValue accepts the code as an Integer or a String. Both fromValue
 * and fromText must map each constant's getTexto back to that same constant.
 */
package br.com.zenmeren.dfeholder.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * TIPO_AMBIENTE resolvido pelo código numérico, pelo código em texto e pelo texto de exibição.
 */
class TipoAmbienteTest {

	@Test
	void resolvePeloCodigoInteiro() {
		assertEquals(TIPO_AMBIENTE.PRODUCAO, TIPO_AMBIENTE.fromValue(Integer.valueOf(1)));
		assertEquals(TIPO_AMBIENTE.HOMOLOGACAO, TIPO_AMBIENTE.fromValue(Integer.valueOf(2)));
	}

	@Test
	void resolvePeloCodigoEmTexto() {
		assertEquals(TIPO_AMBIENTE.PRODUCAO, TIPO_AMBIENTE.fromValue("1"));
		assertEquals(TIPO_AMBIENTE.HOMOLOGACAO, TIPO_AMBIENTE.fromValue("2"));
	}

	@Test
	void resolvePeloTextoDeExibicao() {
		// Looping over values() makes the text round trip cover every constant, including any
		// added later.
		for (TIPO_AMBIENTE tipo : TIPO_AMBIENTE.values()) {
			assertEquals(tipo, TIPO_AMBIENTE.fromValue(tipo.getTexto()));
			assertEquals(tipo, TIPO_AMBIENTE.fromText(tipo.getTexto()));
		}
	}
}
