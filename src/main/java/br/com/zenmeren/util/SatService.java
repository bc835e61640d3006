/*
 * Requests a SAT link key from a central server. The constructor reads the server URL, path, HTTP
 * credentials and timeout, and builds one HTTP client that uses the timeout for connecting,
 * leasing a pooled connection and reading. buscaChaveVinculoSat posts a JSON body with the
 * credentials and the unmasked CNPJ, parses the reply into a map and decides success. It returns
 * the "chave" value or throws BusRequestException with a message and status code. fechar releases
 * the client when the service is no longer used.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.exceptions.BusRequestException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.config.sistemaproperties.SistemaProperties;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class SatService {

    /**
     * Logs under FXMLControllerFactory's category, so this service's entries appear under that
     * name.
     */
    private static final Logger LOGGER = Logger.getLogger(FXMLControllerFactory.class);

    private CloseableHttpClient client;
    private String uri;
    private String username;
    private String password;

    private UCpfCnpj cnpj;

    public SatService(MTPConfig config, UCpfCnpj cnpj) {
        SistemaProperties sistemaProperties = SistemaProperties.getInstance();
        // Read as milliseconds by RequestConfig. A non-numeric property makes the constructor
        // throw NumberFormatException.
        int timeout = Integer.parseInt(sistemaProperties.getTimeoutSatService());

        // Plain concatenation: no separator is inserted between the central URL and the path.
        this.uri = config.getString(MTPConfig.MTP_KEYS.URL_FILA_CENTRAL) + sistemaProperties.getPathGerarCodigoVinculo();
        this.username = config.getString(MTPConfig.MTP_KEYS.HTTP_USUARIO);
        this.password = config.getString(MTPConfig.MTP_KEYS.HTTP_SENHA);
        this.cnpj = cnpj;
        this.client = HttpClientBuilder
                .create()
                .setDefaultRequestConfig(
                        RequestConfig.custom().setConnectTimeout(timeout)
                                .setConnectionRequestTimeout(timeout)
                                .setSocketTimeout(timeout).build())
                .build();
    }

    /**
     * Método responsável por buscar a chave de Vinculo SAT no servidor.
     */
    public String buscaChaveVinculoSat() {
        LOGGER.info("Gerando Chave Vinculo SAT para o CNPJ: " + cnpj.getNoMask());

        String jsonResponse;
        HttpResponse httpResponse;
        try {
            httpResponse = this.client.execute(requestBuilder(new HttpPost(uri)));

            jsonResponse = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            // The body is read as a Map and wrapped in a json-simple JSONObject for keyed access.
            // A non-JSON body raises a Jackson exception, which is an IOException and ends in the
            // 500 branch below.
            JSONObject jsonObject = new JSONObject(new ObjectMapper().readValue(jsonResponse, Map.class));
            int statusCode;

            // A "status" field in the body takes precedence over the HTTP status. HTTP 200 with
            // body status "400" is a failure, and with no body status the HTTP code decides.
            if (jsonObject.get("status") == null) {
                statusCode = httpResponse.getStatusLine().getStatusCode();
            } else {
                // Accepts a numeric value or a numeric string such as "200". Text such as "OK"
                // throws NumberFormatException, which is caught below.
                statusCode = Integer.parseInt(jsonObject.get("status").toString());
            }
            if (statusCode != HttpStatus.SC_OK) {
                LOGGER.error("Erro ao gerar codigo de vinculo SAT para o CNPJ: " + cnpj.getNoMask());
                LOGGER.error("Status da requisicao: " + statusCode);
                String msg = "";
                // "mensagem" is preferred and "message" is the fallback. If both are absent, the
                // message is the generic one.
                if (jsonObject.get("mensagem") == null) {
                    msg = Objects.toString(jsonObject.get("message"), HttpHelper.MSG_FALHA_INESPERADA);
                } else {
                    msg = jsonObject.get("mensagem").toString();
                }

                throw new BusRequestException(msg, statusCode);
            }

            return jsonObject.get("chave").toString();
        } catch (IOException e) {
            LOGGER.error("Erro ao gerar codigo de vinculo SAT para o CNPJ: " + cnpj.getNoMask());
            LOGGER.error(e.getMessage());
            throw new BusRequestException(e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
        } catch (NumberFormatException e) {
            LOGGER.error("Erro ao gerar codigo de vinculo SAT para o CNPJ: " + cnpj.getNoMask());
            LOGGER.error(e.getMessage());
            throw new BusRequestException("Erro ao realizar parse no status da requisição.", 504);
        }
    }

    /**
     * Closes the pooled client and its connections, once the service is replaced.
     */
    public void fechar() {
        // Any IOException raised while closing is swallowed.
        HttpClientUtils.closeQuietly(client);
    }

    /**
     * Método responsável por realizar a montagem dos parâmetros injetados na requisição.
     */
    public HttpPost requestBuilder(HttpPost request)
            throws UnsupportedEncodingException, JsonProcessingException {
        // Body and JSON content-type header are attached to the request the caller passed in,
        // which is also returned.
        StringEntity params = new StringEntity(getRequestBody());
        request.addHeader("content-type", "application/json");
        request.setEntity(params);

        return request;
    }

    /**
     * Método responsável por realizar a montagem do JsonObject para envio ao servidor.
     */
    private String getRequestBody() throws JsonProcessingException {
        // Builds a flat JSON object with keys username, password and cnpj, the CNPJ without mask.
        // The key order follows HashMap and is not fixed.
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("username", this.username);
        paramsMap.put("password", this.password);
        paramsMap.put("cnpj", cnpj.getNoMask());
        return new ObjectMapper().writeValueAsString(paramsMap);
    }
}
