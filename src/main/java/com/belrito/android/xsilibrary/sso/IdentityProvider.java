package com.belrito.android.xsilibrary.sso;

public class IdentityProvider implements java.io.Serializable {
	private String name;
	private String url;

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The provider list carries a name and a URL only: the name is the tag the login screen
	 * matches its buttons on.
	 */
	public String getTag() {
		return name;
	}
}
