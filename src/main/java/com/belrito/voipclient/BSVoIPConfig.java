package com.belrito.voipclient;

import com.belrito.xsicore.XsiSettings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The settings a VoIP client is created with: the device configuration XML, the user agent, the
 * line/port of this device and the XSI settings. Part of the stand-in for the native VoIP engine:
 * only the registrar, the SIP credentials and the push flag of the configuration are read here, and
 * the XSI settings are kept for reading the user's feature access codes.
 */
public class BSVoIPConfig {
	private String m_registrar;
	private String m_username;
	private String m_password;
	private boolean m_pushEnabled;
	private final XsiSettings m_xsiSettings;

	public BSVoIPConfig(String configXml, String userAgent, String deviceLinePort, XsiSettings xsiSettings) throws Exception {
		m_xsiSettings = xsiSettings;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(configXml.getBytes("utf-8")));
		Element sip = first(doc.getDocumentElement(), "sip");
		if (sip != null) {
			Element registrar = first(sip, "registrar");
			Element domain = first(sip, "domain");
			m_registrar = registrar != null && registrar.getAttribute("uri").length() > 0
					? registrar.getAttribute("uri") : (domain != null ? domain.getTextContent().trim() : null);
			Element credentials = first(sip, "credentials");
			if (credentials != null) {
				Element username = first(credentials, "username");
				Element password = first(credentials, "password");
				m_username = username != null ? username.getTextContent().trim() : null;
				m_password = password != null ? password.getTextContent().trim() : null;
			}
		}
		Element push = first(doc.getDocumentElement(), "push-notifications-for-calls");
		m_pushEnabled = push != null && "true".equalsIgnoreCase(push.getAttribute("enabled"));
	}

	private static Element first(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	public boolean isVoIPPushNotificationsEnabled() {
		return m_pushEnabled;
	}

	String getRegistrar() {
		return m_registrar;
	}

	String getUsername() {
		return m_username;
	}

	String getPassword() {
		return m_password;
	}

	XsiSettings getXsiSettings() {
		return m_xsiSettings;
	}
}
