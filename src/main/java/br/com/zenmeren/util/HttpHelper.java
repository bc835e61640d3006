/*
 * Sends HTTP requests through one static Apache HttpClient shared by all instances, attaching
 * basic credentials scoped to each request's own host and port. execute builds a fresh credentials
 * provider and passes it to createRequestConfig. That method registers the main credentials and,
 * when usarProxy is on, the proxy credentials, then builds the timeout and proxy config.
 * createContext then wraps the provider in a context. The connection fields come from the
 * constructor, setMainInfo, setProxyInfo or setInfo, and getInfo exposes them through the inner
 * Info view. execute does not read the stored url; the target comes from the request's URI.
 */
package br.com.zenmeren.util;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

/**
 * A new credential provider and context are built for every request, so setter changes apply from
 * the next execute call on. All requests share one client and its connection pool.
 */
public class HttpHelper implements HttpAuthenticationAware {

    /**
     * Socket read timeout in milliseconds, so 10 seconds of silence on an open connection fails
     * the request.
     */
    private final static int SOCKET_TIMEOUT = 10000;
    private static final int TIMEOUT = 10;

    private final static Logger LOG = Logger.getLogger(HttpHelper.class);
    /**
     * Built once with default settings, so requests from every instance draw on the same
     * connection pool.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();
    protected static final int HTTP_OK = 200;
    protected static final int HTTP_NO_CONTENT = 204;
    protected static final int HTTP_UNMODIFIED = 304;
    public static final String MSG_FALHA_INESPERADA = "Erro inesperado na comunicação com o servidor. Entre em contato com o suporte.";

    protected String usuario;
    protected String senha;
    protected String url;

    protected String proxy;
    protected String proxyUsuario;
    protected String proxySenha;
    protected int proxyPort;

    protected boolean usarProxy;

    public HttpHelper(String url, String usuario, String senha, String proxy, int proxyPort, String proxyUsuario, String proxySenha) {
        this.url = url;
        this.usuario = usuario;
        this.senha = senha;
        this.proxy = proxy;
        this.proxyPort = proxyPort;
        this.proxyUsuario = proxyUsuario;
        this.proxySenha = proxySenha;
        // The proxy is used only when the host has non-whitespace text, so null, "" or "  " all
        // leave usarProxy false.
        this.usarProxy = StringUtils.isNotBlank(proxy);
    }

    /**
     * A request URI with no explicit port passes -1, which AuthScope treats as any port, so the
     * credentials then match every port on that host.
     */
    private static void configureCredentials(BasicCredentialsProvider credsProvider, String host, int port, String usuario, String senha) {
        AuthScope authScope = new AuthScope(host, port);
        UsernamePasswordCredentials credenciais = new UsernamePasswordCredentials(usuario, senha);
        credsProvider.setCredentials(authScope, credenciais);
    }

    public CloseableHttpResponse execute(HttpRequestBase httpReq) throws IOException {
        BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
        RequestConfig config = createRequestConfig(httpReq.getURI().getHost(), httpReq.getURI().getPort(), credsProvider);
        HttpClientContext context = createContext(credsProvider);
        // The built config replaces any RequestConfig the caller set on the request, so timeouts
        // or proxies set on it beforehand are lost.
        httpReq.setConfig(config);

        LOG.debug("Requisitando: " + httpReq.getURI().toString());

        // The caller owns the returned response and has to close it, which hands its connection
        // back to the pool.
        return HTTP_CLIENT.execute(httpReq, context);
    }

    /**
     * Registers the main credentials for the target host first, then, with a proxy, a separate
     * pair under the proxy's own host and port scope.
     */
    private RequestConfig createRequestConfig(String host, int port, BasicCredentialsProvider credsProvider) {
        configureCredentials(credsProvider, host, port, this.usuario, this.senha);
        RequestConfig config;
        RequestConfig.Builder builder = RequestConfig.custom();
        builder.setSocketTimeout(SOCKET_TIMEOUT);

        if (this.usarProxy) {
            configureCredentials(credsProvider, this.proxy, this.proxyPort, this.proxyUsuario, this.proxySenha);
            config = builder.setProxy(new HttpHost(this.proxy, this.proxyPort)).setSocketTimeout(SOCKET_TIMEOUT).build();
        } else {
            config = builder.build();
        }

        return config;
    }

    /**
     * The auth cache starts empty on every request, so no credentials are sent preemptively; they
     * are offered once the server or proxy answers with an authentication challenge.
     */
    private static HttpClientContext createContext(BasicCredentialsProvider credsProvider) {
        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credsProvider);
        BasicAuthCache authCache = new BasicAuthCache();
        // Add AuthCache to the execution context
        context.setAuthCache(authCache);
        return context;
    }

    /**
     * A blank host turns the proxy off but still stores the given port and credentials, which
     * getInfo then reports unchanged.
     */
    @Override
    public HttpAuthenticationAware setProxyInfo(String proxy, int proxyPort, String proxyUsuario, String proxySenha) {
        this.proxy = proxy;
        this.proxyUsuario = proxyUsuario;
        this.proxySenha = proxySenha;
        this.proxyPort = proxyPort;

        if (StringUtils.isNotBlank(proxy)) {
            this.usarProxy = true;
        } else {
            this.usarProxy = false;
        }

        return this;
    }

    @Override
    public HttpAuthenticationAware setMainInfo(String url, String user, String pwd) {
        this.url = url;
        this.usuario = user;
        this.senha = pwd;

        return this;
    }

    /**
     * Each call returns a new Info that reads this helper's fields live, so later setter calls
     * show through an Info obtained earlier.
     */
    @Override
    public HttpAuthenticationInfo getInfo() {
        return new Info();
    }

    /**
     * Builds a new Gson on each call and does not close the reader, which stays with the caller.
     */
    protected <T> T fromJson(JsonReader reader, Class<T> clazz) {
        return new Gson().fromJson(reader, clazz);
    }

    class Info implements HttpAuthenticationInfo {

        @Override
        public boolean usarProxy() {
            return HttpHelper.this.usarProxy;
        }

        @Override
        public String getUser() {
            return HttpHelper.this.usuario;
        }

        @Override
        public String getUrl() {
            return HttpHelper.this.url;
        }

        @Override
        public String getPwd() {
            return HttpHelper.this.senha;
        }

        @Override
        public String getProxyUser() {
            return HttpHelper.this.proxyUsuario;
        }

        @Override
        public String getProxyPwd() {
            return HttpHelper.this.proxySenha;
        }

        @Override
        public int getProxyPort() {
            return HttpHelper.this.proxyPort;
        }

        @Override
        public String getProxyHost() {
            return HttpHelper.this.proxy;
        }
    }

    /**
     * Goes through both setters, so usarProxy is recomputed from the proxy host and
     * info.usarProxy() is ignored; an info reporting true with a blank host yields no proxy.
     */
    @Override
    public void setInfo(HttpAuthenticationInfo info) {
        setMainInfo(info.getUrl(), info.getUser(), info.getPwd());
        setProxyInfo(info.getProxyHost(), info.getProxyPort(), info.getProxyUser(), info.getProxyPwd());
    }

}
