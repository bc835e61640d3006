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
	private static final String CONFIGURACAO_DLL = "configuracaodll.properties";
	private static final String MAPEAMENTO_PAGAMENTO = "mapeamentopagamento.properties";
	private static final String SISTEMA_PROPERTIES_PADRAO = "/br/com/zenmeren/util/config/sistemaproperties/sistema.properties";

	/**
	 * The property is read on every call. The folder is created when missing, and so are the
	 * default files the program reads from it: sistema.properties (which the configuration import
	 * carries over), the DLL settings template and an empty payment mapping.
	 */
	public static File getDataDir() {
		String caminho = System.getProperty(PROPRIEDADE_PASTA_DADOS);
		File pasta = StringUtils.isNotBlank(caminho) ? new File(caminho)
				: new File(System.getProperty("user.home"), PASTA_DADOS_PADRAO);
		garantirArquivoPadrao(new File(pasta, SISTEMA_PROPERTIES), SISTEMA_PROPERTIES_PADRAO);
		garantirArquivoPadrao(new File(pasta, CONFIGURACAO_DLL), "/" + CONFIGURACAO_DLL);
		garantirArquivoPadrao(new File(pasta, MAPEAMENTO_PAGAMENTO), null);
		return pasta;
	}

	/** Writes the bundled resource (or an empty file when there is none) where the file is missing. */
	private static void garantirArquivoPadrao(File arquivo, String recurso) {
		if (arquivo.exists()) {
			return;
		}
		LOG.info("Criando " + arquivo.getAbsolutePath() + " com os valores padrao.");
		try (InputStream padrao = recurso == null ? InputStream.nullInputStream()
				: PreferencesUtil.class.getResourceAsStream(recurso)) {
			FileUtils.copyInputStreamToFile(padrao, arquivo);
		} catch (IOException e) {
			throw new UncheckedIOException("Não foi possível criar " + arquivo.getAbsolutePath(), e);
		}
	}

	public MTPConfig getConfigPreferenciasPadrao() {
		return MTPConfig.getInstancePadrao();
	}
}
