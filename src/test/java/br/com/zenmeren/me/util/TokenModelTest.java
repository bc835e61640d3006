/*
 * Checks that TokenModel.parseList turns the text Arrays.deepToString makes from a token list back
 * into an equal list, with each date kept exactly.
 */
package br.com.zenmeren.me.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UF;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Uma lista de tokens gravada com Arrays.deepToString volta igual com parseList.
 */
class TokenModelTest {

	@Test
	void listaSobreviveAoTexto() {
		List<TokenModel> tokens = Arrays.asList(
				new TokenModel(UF.SP, 1, "ABC123", new Date(1700000000123L), TIPO_AMBIENTE.PRODUCAO),
				new TokenModel(UF.RJ, 2, "XYZ789", new Date(1710000000000L), TIPO_AMBIENTE.HOMOLOGACAO));

		List<TokenModel> lidos = TokenModel.parseList(Arrays.deepToString(tokens.toArray()));

		assertEquals(tokens, lidos);
		// Compared on its own, so the date must come back exact whatever TokenModel's equals
		// compares.
		assertEquals(tokens.get(0).getDataCadastro(), lidos.get(0).getDataCadastro());
	}

}
