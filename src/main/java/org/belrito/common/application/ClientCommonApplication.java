package org.belrito.common.application;

import android.app.Application;

public class ClientCommonApplication extends Application {

	private static ClientCommonApplication instance;

	public static ClientCommonApplication getInstance() {
		return instance;
	}

	public com.belrito.android.common.config.UcConfiguration getUcConfiguration() { return null; }
	public com.belrito.android.common.config.UcConfiguration getConfiguration() { return null; }
	public com.belrito.android.common.config.UcConfiguration getConfig() { return null; }
	public com.belrito.android.common.config.UcConfiguration getAppConfiguration() { return null; }
	public com.belrito.android.common.config.UcConfiguration getServerSettings() { return null; }
	public com.belrito.android.common.config.UcConfiguration getFeatureConfig() { return null; }
	public com.belrito.android.common.config.UcConfiguration getEmergencyConfig() { return null; }
	public com.belrito.android.common.config.UcConfiguration getClientSettings() { return null; }
	public com.belrito.android.common.config.UcConfiguration getFeatures() { return null; }
}
