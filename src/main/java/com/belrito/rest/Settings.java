/*
 * A plain holder of the values a Manager is built from. Each field is set through its setter and,
 * where a getter exists, read back unchanged. Nothing is checked or defaulted here, so an unset
 * number is 0, an unset flag false and an unset string null.
 */
package com.belrito.rest;

/**
 * Connection settings of a Manager. authentication: 0 or 1 basic (user name and password),
 * 2 or 3 a bearer token held in the password.
 */
public class Settings {
    /**
     * The host, with :port appended when the URL gave one, as HttpRetriever fills it.
     */
    private String domain;
    private String userName;
    private String password;
    private String userAgent;
    /**
     * HttpRetriever sets this true only for https URLs.
     */
    private boolean sslEnabled;
    private int serviceDiscoveryType;
    private int responseType;
    /**
     * Copied from the retriever's allowAllHttpsCertificates setting.
     */
    private boolean ignoreSslErrors;
    private int authentication;
    /**
     * No unit is stated here; HttpRetriever sets 20000 on every Manager.
     */
    private int requestTimeout;
    private boolean reuseConnection;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public void setServiceDiscoveryType(int serviceDiscoveryType) {
        this.serviceDiscoveryType = serviceDiscoveryType;
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    public boolean isIgnoreSslErrors() {
        return ignoreSslErrors;
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    public int getAuthentication() {
        return authentication;
    }

    public void setAuthentication(int authentication) {
        this.authentication = authentication;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public void setReuseConnection(boolean reuseConnection) {
        this.reuseConnection = reuseConnection;
    }
}
