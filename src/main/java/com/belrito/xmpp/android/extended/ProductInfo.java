package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The product id the client writes into the vCards it publishes: "package/version".
 */
public final class ProductInfo {

	private ProductInfo() {
	}

	public static String getProductId(Context context) {
		String version = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return context.getPackageName() + "/" + version;
	}
}
