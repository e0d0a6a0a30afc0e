package com.belrito.android.common.config;

/** A test-call number of the config file and the language it is for. */
public class TestNumber {

	private final String number;
	private final String languageCode;

	public TestNumber(String number, String languageCode) {
		this.number = number;
		this.languageCode = languageCode;
	}

	public String getNumber() {
		return number;
	}

	public String getLanguageCode() {
		return languageCode;
	}
}
