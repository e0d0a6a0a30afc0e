package org.belrito.common.application;

import android.app.Application;

public class ClientCommonApplication extends Application {

	private static ClientCommonApplication instance;

	public static ClientCommonApplication getInstance() {
		return instance;
	}
}
