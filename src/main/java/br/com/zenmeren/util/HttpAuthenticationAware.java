/*
 * Configures a main URL with credentials plus proxy settings; both setters return
 * HttpAuthenticationAware so calls can be chained.
 */
package br.com.zenmeren.util;

public interface HttpAuthenticationAware {

    HttpAuthenticationAware setMainInfo(String url, String user, String pwd);
    HttpAuthenticationAware setProxyInfo(String proxy, int proxyPort, String proxyUsuario, String proxySenha);
    HttpAuthenticationInfo getInfo();
    
    void setInfo(HttpAuthenticationInfo info);
}
