/*
 * Reads and writes DFeSequenceModel rows of the SQLite table dfe_sequence through plain JDBC. Each
 * public method opens its own connection from SQLiteServer, binds parameters through executar and
 * setChave, and closes everything with try-with-resources, so no state is kept between calls.
 * SQLiteServer.inicializarDB must have run, or getConnection throws and the call fails. Every
 * SQLException is logged and rethrown as NFeConversionException, whose message carries the
 * driver's text.
 */
package br.com.zenmeren.me.orderprocessor.dfesequence;

import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Registros do DFe Sequence guardados na tabela dfe_sequence do banco local (SQLiteServer). Cada
 * operacao abre a sua conexao, entao o banco precisa ter sido inicializado antes.
 */
public class DatabaseDFeSequenceCacheProvider {

	private static final Logger LOGGER = Logger.getLogger(DatabaseDFeSequenceCacheProvider.class);

	/**
	 * WHERE clause on the primary key; setChave fills its four placeholders in the order cnpj,
	 * modelo, serie, tipo_ambiente, and the two must match.
	 */
	private static final String CHAVE = "cnpj = ? AND modelo = ? AND serie = ? AND tipo_ambiente = ?";

	/**
	 * The provider holds no data, so replacing it through getInstance(true) loses nothing.
	 */
	private static DatabaseDFeSequenceCacheProvider instance;

	private DatabaseDFeSequenceCacheProvider() {

	}

	/**
	 * Instancia compartilhada; com novaInstancia true, uma nova a substitui.
	 */
	public static synchronized DatabaseDFeSequenceCacheProvider getInstance(boolean novaInstancia) {
		if (instance == null || novaInstancia) {
			instance = new DatabaseDFeSequenceCacheProvider();
		}
		return instance;
	}

	public List<DFeSequenceModel> allDFeSequence() throws NFeConversionException {
		// Columns are read by position, so the select list must follow the constructor's argument
		// order. data_modificacao is stored as epoch milliseconds and turned back into a Date.
		final String sql = "SELECT proximo_numero, serie, modelo, cnpj, tipo_ambiente, data_modificacao FROM dfe_sequence"
				+ " ORDER BY cnpj, modelo, serie, tipo_ambiente";
		try (Connection conexao = SQLiteServer.getConnection();
				PreparedStatement ps = conexao.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			List<DFeSequenceModel> registros = new ArrayList<>();
			while (rs.next()) {
				registros.add(new DFeSequenceModel(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getString(4), rs.getInt(5),
						new Date(rs.getLong(6))));
			}
			return registros;
		} catch (SQLException e) {
			throw erro("Erro ao ler os registros do DFe Sequence", e);
		}
	}

	/**
	 * Um registro com o mesmo CNPJ, modelo, serie e ambiente e substituido.
	 */
	public void inserirNovoRegistro(DFeSequenceModel registro) throws NFeConversionException {
		// executar binds six placeholders with only valores set: number, date, then the four key
		// columns. INSERT OR REPLACE relies on the table's primary key to overwrite the existing
		// row.
		final String sql = "INSERT OR REPLACE INTO dfe_sequence (proximo_numero, data_modificacao, cnpj, modelo, serie, tipo_ambiente)"
				+ " VALUES (?, ?, ?, ?, ?, ?)";
		executar(sql, "Erro ao gravar o registro do DFe Sequence", registro, null);
	}

	public void atualizarRegistro(DFeSequenceModel antigo, DFeSequenceModel novo) throws NFeConversionException {
		// Ten placeholders: six from novo, then four from antigo in CHAVE, so a record can move to
		// a new key. If no row matches antigo, nothing changes and no error is raised. A new key
		// that collides with an existing row fails on the primary key and surfaces as
		// NFeConversionException.
		final String sql = "UPDATE dfe_sequence SET proximo_numero = ?, data_modificacao = ?, cnpj = ?, modelo = ?, serie = ?,"
				+ " tipo_ambiente = ? WHERE " + CHAVE;
		executar(sql, "Erro ao atualizar o registro do DFe Sequence", novo, antigo);
	}

	public void excluirRegistro(DFeSequenceModel registro) throws NFeConversionException {
		final String sql = "DELETE FROM dfe_sequence WHERE " + CHAVE;
		// Only the four key placeholders are bound, from registro; its number and date play no
		// part.
		executar(sql, "Erro ao excluir o registro do DFe Sequence", null, registro);
	}

	/**
	 * Parametros: os valores de "valores" (numero, data e chave), depois a chave de "chave".
	 */
	private void executar(String sql, String mensagemErro, DFeSequenceModel valores, DFeSequenceModel chave) throws NFeConversionException {
		try (Connection conexao = SQLiteServer.getConnection(); PreparedStatement ps = conexao.prepareStatement(sql)) {
			// JDBC parameter indexes start at 1, and i carries past the values so that the key
			// from chave binds after them.
			int i = 1;
			if (valores != null) {
				ps.setInt(i++, valores.getProximoNumero());
				// A null dataModificacao throws NullPointerException here, before the statement
				// runs.
				ps.setLong(i++, valores.getDataModificacao().getTime());
				i = setChave(ps, i, valores);
			}
			if (chave != null) {
				setChave(ps, i, chave);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			throw erro(mensagemErro, e);
		}
	}

	private int setChave(PreparedStatement ps, int inicio, DFeSequenceModel registro) throws SQLException {
		int i = inicio;
		ps.setString(i++, registro.getCnpj());
		ps.setObject(i++, registro.getModelo());
		ps.setInt(i++, registro.getSerie());
		ps.setInt(i++, registro.getTipoAmbiente());
		// Returns the next free index, inicio + 4, for any parameters that follow.
		return i;
	}

	private NFeConversionException erro(String mensagem, SQLException e) {
		LOGGER.error(mensagem, e);
		// Returned rather than thrown, so callers write throw erro(...) and the compiler sees that
		// the method ends there.
		return new NFeConversionException(mensagem + ": " + e.getMessage(), e);
	}
}
