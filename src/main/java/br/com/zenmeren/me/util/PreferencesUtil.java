package br.com.zenmeren.me.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Gives the program's data folder and its default preferences. The folder is the one named by
 * the system property dfeclient.dataDir, or ~/.dfeclient when it is not set.
 */
public class PreferencesUtil {

	private static final Logger LOG = Logger.getLogger(PreferencesUtil.class);

	private static final String PROPRIEDADE_PASTA_DADOS = "dfeclient.dataDir";
	private static final String PASTA_DADOS_PADRAO = ".dfeclient";
	private static final String SISTEMA_PROPERTIES = "sistema.properties";
	private static final String SISTEMA_PROPERTIES_PADRAO = "/br/com/zenmeren/util/config/sistemaproperties/sistema.properties";

	/**
	 * The property is read on every call. The folder is created when missing, and so is its
	 * sistema.properties (from the bundled defaults), which the configuration import carries over.
	 */
	public static File getDataDir() {
		String caminho = System.getProperty(PROPRIEDADE_PASTA_DADOS);
		File pasta = StringUtils.isNotBlank(caminho) ? new File(caminho)
				: new File(System.getProperty("user.home"), PASTA_DADOS_PADRAO);
		File sistema = new File(pasta, SISTEMA_PROPERTIES);
		if (!sistema.exists()) {
			LOG.info("Criando " + sistema.getAbsolutePath() + " com os valores padrao.");
			try (InputStream padrao = PreferencesUtil.class.getResourceAsStream(SISTEMA_PROPERTIES_PADRAO)) {
				FileUtils.copyInputStreamToFile(padrao, sistema);
			} catch (IOException e) {
				throw new UncheckedIOException("Não foi possível criar " + sistema.getAbsolutePath(), e);
			}
		}
		return pasta;
	}

	public MTPConfig getConfigPreferenciasPadrao() {
		return MTPConfig.getInstancePadrao();
	}
}
