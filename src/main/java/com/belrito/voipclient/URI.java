package com.belrito.voipclient;

/**
 * A SIP address as the VoIP engine hands it out: an optional display name, the user name and the
 * domain, parsed from forms such as "Name" <sip:user@domain;params>, sip:user@domain or user.
 */
public class URI {
	private final String m_uriString;
	private String m_displayName;
	private String m_userName;
	private String m_domain;

	public URI(String uri) {
		m_uriString = uri;
		String rest = uri == null ? "" : uri.trim();
		int lt = rest.indexOf('<');
		if (lt >= 0) {
			m_displayName = rest.substring(0, lt).trim().replace("\"", "");
			int gt = rest.indexOf('>', lt);
			rest = rest.substring(lt + 1, gt > lt ? gt : rest.length());
		}
		if (rest.startsWith("sip:") || rest.startsWith("tel:")) {
			rest = rest.substring(4);
		} else if (rest.startsWith("sips:")) {
			rest = rest.substring(5);
		}
		int semi = rest.indexOf(';');
		if (semi >= 0) {
			rest = rest.substring(0, semi);
		}
		int at = rest.indexOf('@');
		m_userName = at >= 0 ? rest.substring(0, at) : rest;
		m_domain = at >= 0 ? rest.substring(at + 1) : null;
	}

	public String getUriString() {
		return m_uriString;
	}

	public String getDisplayName() {
		return m_displayName;
	}

	public String getUserName() {
		return m_userName;
	}

	public String getDomain() {
		return m_domain;
	}
}
