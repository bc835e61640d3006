/*
 * Read-only view of a main URL with credentials plus an optional proxy host, port and credentials.
 */
package br.com.zenmeren.util;

public interface HttpAuthenticationInfo {

    String getUrl();
    String getUser();
    String getPwd();
    boolean usarProxy();
    String getProxyHost();
    int getProxyPort();
    String getProxyUser();
    String getProxyPwd();
    
}
