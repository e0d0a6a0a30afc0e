package com.belrito.android.xsilibrary.sso;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

/**
 * A long-lived bearer token from authService/token. A token in JWT form carries its expiry
 * ("exp", seconds) in its payload; otherwise the expiration is -1.
 */
public class LongLiveToken {
	private String token;

	public LongLiveToken() {
	}

	public LongLiveToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	/**
	 * A password is not taken for a token: only a value in the three-part JWT form is.
	 */
	public boolean hasToken() {
		return !TextUtils.isEmpty(token) && token.split("\\.").length == 3;
	}

	/**
	 * The expiry in seconds since the epoch (the main screen's token warning reads it so), or -1
	 * when the token does not carry one.
	 */
	public long getExpiration() {
		try {
			String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8");
			return new JSONObject(payload).getLong("exp");
		} catch (Exception e) {
			return -1L;
		}
	}
}
