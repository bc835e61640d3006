package br.com.zenmeren.localdatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Banco SQLite local do DFe Client (arquivo dfeclient.db na pasta informada), onde fica a tabela do
 * DFe Sequence.
 */
public final class SQLiteServer {

	private static final Logger LOGGER = Logger.getLogger(SQLiteServer.class);

	private static final String NOME_ARQUIVO = "dfeclient.db";

	private static final String CRIAR_TABELA_SEQUENCE = "CREATE TABLE IF NOT EXISTS dfe_sequence ("
			+ "cnpj TEXT NOT NULL, modelo INTEGER NOT NULL, serie INTEGER NOT NULL, tipo_ambiente INTEGER NOT NULL, "
			+ "proximo_numero INTEGER NOT NULL, data_modificacao INTEGER NOT NULL, "
			+ "PRIMARY KEY (cnpj, modelo, serie, tipo_ambiente))";

	private static String url;

	private SQLiteServer() {

	}

	/**
	 * Aponta para o arquivo do banco na pasta e cria a tabela se ainda nao existir. Uma falha fica
	 * so no log; as consultas seguintes a reportam.
	 */
	public static synchronized void inicializarDB(String pasta) {
		url = "jdbc:sqlite:" + new File(pasta, NOME_ARQUIVO).getAbsolutePath();
		try (Connection conexao = getConnection(); Statement statement = conexao.createStatement()) {
			statement.executeUpdate(CRIAR_TABELA_SEQUENCE);
		} catch (SQLException e) {
			LOGGER.error("Falha ao inicializar o banco local " + url, e);
		}
	}

	/**
	 * Nova conexao com o banco apontado pelo ultimo inicializarDB.
	 */
	public static synchronized Connection getConnection() throws SQLException {
		if (url == null) {
			throw new SQLException("Banco local nao inicializado");
		}
		return DriverManager.getConnection(url);
	}
}
