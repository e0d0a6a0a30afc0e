/*
 * Plain mutable holder of what an XSI connection needs: server domain, separate action and event
 * paths, user name, password, authentication mode, user agent, a heartbeat timeout, a request
 * timeout and a flag for SSL errors. No setter checks or normalises its argument, and nothing here
 * supplies defaults, so an unset field reads as null, 0 or false.
 */
package com.belrito.xsicore;

/**
 * Where and as whom an XsiManager talks to the XSI server. The domain may carry a scheme
 * ("http://host:port"); without one https is used. authentication as in rest.Settings.
 */
public class XsiSettings {
    private String xsiDomain;
    /**
     * Stored apart from xsiDomain; this class never joins the two.
     */
    private String xsiActionsPath;
    private String xsiEventsPath;
    private String userName;
    private String password;
    private int authentication;
    private String userAgent;
    /**
     * Both timeouts start at 0 when never set; the setters accept any int, zero and negatives
     * included.
     */
    private int heartbeatTimeout;
    private boolean ignoreSslErrors;
    private int requestTimeout;

    public String getXsiDomain() {
        return xsiDomain;
    }

    public void setXsiDomain(String xsiDomain) {
        this.xsiDomain = xsiDomain;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public void setXsiActionsPath(String xsiActionsPath) {
        this.xsiActionsPath = xsiActionsPath;
    }

    public void setXsiEventsPath(String xsiEventsPath) {
        this.xsiEventsPath = xsiEventsPath;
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

    public int getAuthentication() {
        return authentication;
    }

    public void setAuthentication(int authentication) {
        this.authentication = authentication;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    public void setHeartbeatTimeout(int heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    public boolean isIgnoreSslErrors() {
        return ignoreSslErrors;
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }
}
