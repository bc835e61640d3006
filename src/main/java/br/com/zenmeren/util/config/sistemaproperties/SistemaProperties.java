package br.com.zenmeren.util.config.sistemaproperties;

import br.com.zenmeren.me.util.PreferencesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * System settings kept in sistema.properties of the data folder (written with the bundled
 * defaults on first use). Every getter reads the file as it is now; a missing key reads as its
 * bundled default.
 */
public class SistemaProperties {

	private static final SistemaProperties INSTANCIA = new SistemaProperties();

	private static final String ARQUIVO = "sistema.properties";
	private static final String TIMEOUT_SAT_SERVICE = "timeout.sat.service";
	private static final String PATH_GERAR_CODIGO_VINCULO = "path.gerar.codigo.vinculo";

	private final Properties padrao = new Properties();

	private SistemaProperties() {
		try (InputStream in = SistemaProperties.class.getResourceAsStream(ARQUIVO)) {
			padrao.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Não foi possível ler os valores padrão de " + ARQUIVO, e);
		}
	}

	public static SistemaProperties getInstance() {
		return INSTANCIA;
	}

	/** Timeout of the SAT service calls, in milliseconds (text). */
	public String getTimeoutSatService() {
		return carregar().getProperty(TIMEOUT_SAT_SERVICE);
	}

	/** Path appended, with no separator, to the central server URL to generate the SAT link code. */
	public String getPathGerarCodigoVinculo() {
		return carregar().getProperty(PATH_GERAR_CODIGO_VINCULO);
	}

	private Properties carregar() {
		Properties propriedades = new Properties(padrao);
		File arquivo = new File(PreferencesUtil.getDataDir(), ARQUIVO);
		try (Reader reader = new InputStreamReader(new FileInputStream(arquivo), StandardCharsets.UTF_8)) {
			propriedades.load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException("Não foi possível ler " + arquivo.getAbsolutePath(), e);
		}
		return propriedades;
	}
}
