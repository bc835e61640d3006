package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Dígitos verificadores de CNPJ e CPF, com e sem máscara.
 */
class UCpfCnpjTest {

	@Test
	void aceitaCnpjECpfValidos() {
		assertTrue(UCpfCnpj.isValidCNPJ("11.222.333/0001-81"));
		assertTrue(UCpfCnpj.isValidCNPJ("11222333000181"));
		assertTrue(UCpfCnpj.isValidCpf("529.982.247-25"));
		assertTrue(UCpfCnpj.isValidCpf("52998224725"));
		assertEquals("11.222.333/0001-81", new UCpfCnpj("11222333000181").getWithMask());
		assertEquals("52998224725", new UCpfCnpj("529.982.247-25").getNoMask());
	}

	@Test
	void recusaDigitoVerificadorErrado() {
		assertFalse(UCpfCnpj.isValidCNPJ("11.222.333/0001-82"));
		assertFalse(UCpfCnpj.isValidCpf("529.982.247-26"));
	}

}
