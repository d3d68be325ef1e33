/*
 * Holds, as plain mutable fields with getters and setters, the endpoint settings that the tests
 * hand to HttpUtils.initHttpClient and to executeGet, executePost and executePut. Nothing is
 * checked here, so an unset string stays null and an unset timeout stays 0.
 */
package com.ca.cdd.plugins.shared.common;

/**
 * Endpoint settings a plug-in fills for the HTTP calls: target URL, timeouts, proxy and SSL trust.
 */
public class PluginEndpointApiParameters {
    private String targetUrl;
    // in seconds, 0 means the default
    private int connectionTimeout;
    private int readTimeout;
    // "true" or "false"
    private String useProxy;
    /**
     * With useProxy set to "true", the tests expect initHttpClient to throw
     * PluginMissingInputException while this is unset, and PluginInvalidInputException when it is
     * not a URL.
     */
    private String proxyUrl;
    private String proxyUsername;
    private String proxyPassword;
    /**
     * This is a string, not a boolean: the tests set "true" to accept a self-signed server
     * certificate and "false" to have the request fail with SSLException.
     */
    private String trustAnySSL;

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String getUseProxy() {
        return useProxy;
    }

    public void setUseProxy(String useProxy) {
        this.useProxy = useProxy;
    }

    public String getProxyUrl() {
        return proxyUrl;
    }

    public void setProxyUrl(String proxyUrl) {
        this.proxyUrl = proxyUrl;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getTrustAnySSL() {
        return trustAnySSL;
    }

    public void setTrustAnySSL(String trustAnySSL) {
        this.trustAnySSL = trustAnySSL;
    }
}
