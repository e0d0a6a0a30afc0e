package org.jivesoftware.smack;

/**
 * A stream redirect (see-other-host): the server names another host, as "host" or "host:port",
 * to connect to instead. Not part of stock Smack 3.2.1.
 */
public class SeeOtherHostException extends XMPPException {

	private static final long serialVersionUID = 1L;

	private final String host;

	public SeeOtherHostException(String host) {
		super("see-other-host: " + host);
		this.host = host;
	}

	public String getHost() {
		return host;
	}
}
