/*
 * Checks whether the configured server answers by sending a GET to the base url plus "/ping.json"
 * through the inherited execute method. A 200 or 304 status counts as reachable. Any other status,
 * an I/O error or a malformed url gives false and is only logged. The response is always closed,
 * and the optional callback receives the same result that is returned.
 */
package br.com.zenmeren.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

public class VerificadorConexao extends HttpHelper implements Verificador {

	private static final Logger LOG = Logger.getLogger(VerificadorConexao.class);
	
	public VerificadorConexao(String url, String usuario, String senha) {
		// Passes no proxy settings: a null host, port 0 and null proxy credentials.
		this(url, usuario, senha, null, 0, null, null);
	}

	public VerificadorConexao(String url, String usuario, String senha, String proxy, int proxyPort, String proxyUsuario, String proxySenha) {
		super(url, usuario, senha, proxy, proxyPort, proxyUsuario, proxySenha);	
	}	

	public VerificadorConexao() {
		super(null, null, null, null, 0, null, null);
	}

	@Override
	public boolean verificar(Consumer<Boolean> callback) {

		// A blank url throws before any request, so the callback is not called in that case.
		if(StringUtils.isBlank(this.url)) throw new IllegalStateException("Não há nenhuma url configurada para tentativa de conexão");

		boolean result = false;

		CloseableHttpResponse response = null;
		try {
			URIBuilder uriBuilder = new URIBuilder(this.url + "/ping.json");
			response = execute(new HttpGet(uriBuilder.build()));
			
			StatusLine statusLine = response.getStatusLine();
			LOG.debug(String.format("Resultado da requisicao: HTTP:%d - %s", statusLine.getStatusCode(), statusLine.getReasonPhrase()));
			// 304 Not Modified is accepted as well as 200.
			if(statusLine.getStatusCode() != HttpStatus.SC_OK && statusLine.getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {
				LOG.debug("Erro na tentativa de conexão: " + response);
			} else {
				result = true;
			}
		} catch (IOException e) {
			LOG.error("Erro inesperado na comunicação com o servidor. Entre em contato com o suporte.: " + e);
		} catch (URISyntaxException e) {
			LOG.error("Aparentemente a URL_FILA_CENTRAL configurada nessa instalacao nao e uma url valida,\nverifique o arquivo preferencias-padrao.properties.", e);
		} finally {
			// The response is still null here if execute threw.
			IOUtils.closeQuietly(response);
		}

		// A null callback is allowed. Otherwise it runs after the request on every path that does
		// not throw.
		if(callback != null) {
			callback.accept(result);
		}
		
		return result;
	
	}
}
