/*
 * Runs DatabaseDFeSequenceCacheProvider on a SQLite database in a temporary folder. It inserts two
 * sequences, replaces the first and deletes the second. It then initialises the database again and
 * reads through a new getInstance call, checking that the remaining row kept its number, CNPJ and
 * environment.
 */
package br.com.zenmeren.me.orderprocessor.dfesequence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseDFeSequenceCacheProviderTest {

	private static final String CNPJ = "11222333000181";

	@TempDir
	Path pasta;

	@Test
	void incluiListaAtualizaExcluiEMantemOsDados() throws Exception {
		SQLiteServer.inicializarDB(pasta.toString());
		DatabaseDFeSequenceCacheProvider provider = DatabaseDFeSequenceCacheProvider.getInstance(false);

		DFeSequenceModel nfe = new DFeSequenceModel(10, 1, 55, CNPJ, 2, new Date());
		DFeSequenceModel nfce = new DFeSequenceModel(20, 1, 65, CNPJ, 2, new Date());
		provider.inserirNovoRegistro(nfe);
		provider.inserirNovoRegistro(nfce);
		// Expects the rows back in insertion order, compared with the equality of
		// DFeSequenceModel.
		assertEquals(Arrays.asList(nfe, nfce), provider.allDFeSequence());

		DFeSequenceModel nfeSerie2 = new DFeSequenceModel(30, 2, 55, CNPJ, 2, new Date(1000L));
		// The old record picks the row to change. The result is expected to keep its place before
		// nfce, with series 2, number 30 and the new modification date.
		provider.atualizarRegistro(nfe, nfeSerie2);
		List<DFeSequenceModel> registros = provider.allDFeSequence();
		assertEquals(Arrays.asList(nfeSerie2, nfce), registros);
		assertEquals(30, registros.get(0).getProximoNumero());
		assertEquals(new Date(1000L), registros.get(0).getDataModificacao());

		provider.excluirRegistro(nfce);
		assertEquals(Arrays.asList(nfeSerie2), provider.allDFeSequence());

		// The read below comes after a second inicializarDB on the same folder, so the row must
		// have been kept in the database files.
		SQLiteServer.inicializarDB(pasta.toString());
		registros = DatabaseDFeSequenceCacheProvider.getInstance(true).allDFeSequence();
		assertEquals(Arrays.asList(nfeSerie2), registros);
		assertEquals(30, registros.get(0).getProximoNumero());
		assertEquals(CNPJ, registros.get(0).getCnpj());
		assertEquals(2, registros.get(0).getTipoAmbiente());
	}
}
