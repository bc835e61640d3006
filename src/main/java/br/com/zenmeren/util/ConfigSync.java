/*
 * Moves preference configuration between a server and the local data directory.
 * listarConfiguracoes fetches an array of PerifericoDTO as JSON over HTTP. salvarConfiguracaoLocal
 * writes one DTO's configs as preferencias-<key>.properties files and swaps them in for the data
 * directory, keeping the old one as a backup. montarDTO goes the other way, reading those files
 * and identity settings into a new DTO. The file name written on save is the one REGEX_FILE_NAMES
 * parses, so a saved key reads back unchanged.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.config.dto.PerifericoDTO;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PreferencesUtil;

import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ConfigSync extends HttpHelper implements Sincronizador {

	private static final Logger LOG = Logger.getLogger(ConfigSync.class);
	private static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * Captures the text between "preferencias-" and ".properties", so preferencias-nfe.properties
	 * gives key nfe. It is used with find(), so it can also match inside a longer file name.
	 */
	private static final String REGEX_FILE_NAMES = "preferencias-(?<key>.+)\\.properties";
	private static final String ACTION = "/servicos/config-sync/1/";

	public ConfigSync() {
		// Passes null for url, usuario and senha; of the methods here, only listarConfiguracoes
		// reads them.
		super(null, null, null, null, 0, null, null);
	}

	public ConfigSync(String url, String usuario, String senha) {
		super(url, usuario, senha, null, 0, null, null);
	}

	@Override
	public PerifericoDTO[] listarConfiguracoes(boolean somenteInativos) throws IOException {
		CloseableHttpResponse response = null;
		try {
			// The path is url + ACTION + usuario, so url "base" and user "abc" give
			// "base/servicos/config-sync/1/abc". A URI syntax error becomes the IOException below.
			URIBuilder uriBuilder = new URIBuilder(this.url + ACTION + this.usuario);
			if (somenteInativos)
				uriBuilder.addParameter("inativos", "true");
			HttpGet httpGet = new HttpGet(uriBuilder.build());
			response = this.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			// A 200 response is parsed as a JSON array of PerifericoDTO. A 204 yields an empty
			// array. Any other status becomes an IOException carrying the code and reason phrase.
			if (statusCode == HTTP_OK) {
				InputStream content = response.getEntity().getContent();
				JsonReader reader = new JsonReader(new InputStreamReader(content, DEFAULT_ENCODING));
				// The body is fully parsed in this return expression, before the finally block
				// closes the response.
				return fromJson(reader, PerifericoDTO[].class);
			} else if (statusCode == HTTP_NO_CONTENT) {
				return new PerifericoDTO[0];
			} else
				throw new IOException(String.format("Não foi possivel obter lista de configuracoes pois o servidor retornou %d - %s.", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
		} catch (URISyntaxException e) {
			throw new IOException("URL invalida.", e);
		} finally {
			// Runs on every path, including the URI error where response is still null, which
			// closeQuietly ignores.
			IOUtils.closeQuietly(response);
		}
	}

	@Override
	public void salvarConfiguracaoLocal(File dataDir, PerifericoDTO dto) throws IOException {
		// Both folders are siblings of dataDir named with a timestamp, as bkp_<stamp> and
		// temp_<stamp>, so the final moves stay under the same parent.
		DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("YYYY-MM-dd-HH-mm-ss");
		File bkpDir = new File(dataDir.getParent(), "bkp_" + timeFormatter.print(System.currentTimeMillis()));
		File tempDir = new File(dataDir.getParent(), "temp_" + timeFormatter.print(System.currentTimeMillis()));
		// mkdirs also returns false when the folder already exists; either way the method only
		// warns and continues.
		if (!tempDir.mkdirs()) {
			LOG.warn("Nao foi possivel criar a pasta " + tempDir.getAbsolutePath());
		}

		for (Map.Entry<String, String> entry : dto.getConfigs().entrySet()) {
			String fileName = String.format("preferencias-%s.properties", entry.getKey());
			File file = new File(tempDir, fileName);
			// A key holding path parts, such as ../x, canonicalizes outside tempDir and aborts the
			// save before dataDir is touched. Files already written stay in tempDir.
			if (!isDentroDoDiretorio(tempDir, file)) {
				throw new IOException("Nome de configuracao invalido: " + entry.getKey());
			}
			FileUtils.write(file, entry.getValue(), DEFAULT_ENCODING);
		}
		// Order matters: sistema.properties is carried into tempDir before dataDir is renamed to
		// the backup, and only then does tempDir take dataDir's name. The result holds the DTO's
		// files plus the old sistema.properties, and everything else stays only in bkpDir. If
		// dataDir has no sistema.properties, this move throws and the swap does not happen.
		FileUtils.moveFileToDirectory(new File(dataDir, "sistema.properties"), tempDir, false);
		FileUtils.moveDirectory(dataDir, bkpDir);
		FileUtils.moveDirectory(tempDir, dataDir);
	}

	private static boolean isDentroDoDiretorio(File dir, File file) throws IOException {
		// Compares canonical paths, so .. segments and symbolic links are resolved before the
		// prefix test. Path.startsWith matches whole name elements, so temp_x2 does not count as
		// inside temp_x.
		return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
	}

	@Override
	public PerifericoDTO montarDTO(PreferencesUtil prefUtil) throws IOException {
		MTPConfig config = prefUtil.getConfigPreferenciasPadrao();
		PerifericoDTO dto = new PerifericoDTO();
		dto.setLogin(config.getString(MTPConfig.MTP_KEYS.HTTP_USUARIO));
		dto.setIdUnico(config.getString(MTPConfig.MTP_KEYS.INSTANCIA_IDENTIFICACAO_UNICA));
		dto.setNome(config.getString(MTPConfig.MTP_KEYS.ID_CLIENTE));

		File dir = prefUtil.getDataDir();
		// TrueFileFilter as the directory filter makes the listing recurse into every
		// subdirectory, so matching files in subfolders are read too. A repeated key replaces the
		// earlier entry in the configs map.
		Collection<File> files = FileUtils.listFiles(dir, FileFilterUtils.suffixFileFilter(".properties"), TrueFileFilter.TRUE);
		Pattern pattern = Pattern.compile(REGEX_FILE_NAMES);
		for (File file : files) {
			Matcher matcher = pattern.matcher(file.getName());
			if (matcher.find()) {
				String key = matcher.group("key");
				// The whole file text becomes the value, the same form salvarConfiguracaoLocal
				// writes back.
				String conteudo = FileUtils.readFileToString(file, DEFAULT_ENCODING);
				dto.getConfigs().put(key, conteudo);
			}
		}
		return dto;
	}
}
