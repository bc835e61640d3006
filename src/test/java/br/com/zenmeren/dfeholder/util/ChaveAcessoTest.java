/*
 * Builds a ChaveAcesso from a fixed 44-character key, then checks the validation and the fields
 * parsed from the key.
 */
package br.com.zenmeren.dfeholder.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.util.UF;

import org.junit.jupiter.api.Test;

class ChaveAcessoTest {

	// SP, 2024-01, CNPJ 11222333000181, modelo 55, serie 1, nNF 123, tpEmis 1, cNF 87654321, cDV 4
	private static final String CHAVE = "35240111222333000181550010000001231876543214";

	@Test
	void chaveValidaDaSeusCampos() {
		assertTrue(ChaveAcesso.isValidChaveAcesso(CHAVE));
		ChaveAcesso chave = new ChaveAcesso(CHAVE);
		assertEquals(MODELO_ME.NFE, chave.getModelo());
		assertEquals(UF.SP, chave.getUfEmitente());
		assertEquals("11222333000181", chave.getCnpjEmitente().getNoMask());
		assertEquals(CHAVE, chave.getNoMask());
		assertEquals(CHAVE, chave.toString());
	}

	@Test
	void digitoVerificadorErradoInvalida() {
		// Replacing only the last character changes the check digit, and dropping the first
		// character leaves 43 characters; both keys must be rejected.
		assertFalse(ChaveAcesso.isValidChaveAcesso(CHAVE.substring(0, 43) + "5"));
		assertFalse(ChaveAcesso.isValidChaveAcesso(CHAVE.substring(1)));
	}
}
