package com.belrito.call911;

/**
 * Settings of an emergency location verification: the service's session request URL, the
 * credentials and how long a verification may take, in seconds.
 */
public class Call911Configuration {
	private boolean m_ignoreSslErrors;
	private String m_userAgent;
	private String m_username;
	private String m_password;
	private String m_sessionRequestURL;
	private int m_expirationTimeout;

	public void setIgnoreSslErrors(boolean ignoreSslErrors) {
		m_ignoreSslErrors = ignoreSslErrors;
	}

	public void setUserAgent(String userAgent) {
		m_userAgent = userAgent;
	}

	public void setUsername(String username) {
		m_username = username;
	}

	public void setPassword(String password) {
		m_password = password;
	}

	public void setSessionRequestURL(String sessionRequestURL) {
		m_sessionRequestURL = sessionRequestURL;
	}

	public void setExpirationTimeout(int expirationTimeout) {
		m_expirationTimeout = expirationTimeout;
	}

	String getSessionRequestURL() {
		return m_sessionRequestURL;
	}
}
