/*
 * Chooses version strings for device, profile and directory requests from a server
 * ProtocolVersion. updateFromProtocolVersion must run first; until then every flag is false, and
 * the getters return the base versions "20.0". Patched commands reported by the server can also
 * enable the newer enterprise directory versions on servers older than 21.5.
 */
package com.belrito.android.xsilibrary.url;

import com.belrito.android.xsilibrary.core.ProtocolVersion;
import com.belrito.android.xsilibrary.core.Command;
import com.belrito.android.xsilibrary.core.CommandVersion;
import com.belrito.android.xsilibrary.core.DirectoryType;

public final class ApiVersionSelector {
	private boolean advancedEnterpriseDirectory = false;
	private boolean advancedDevice = false;
	private boolean advancedProfile = false;
	private boolean enterpriseSearchByFullName = false;
	private boolean major22OrAbove = false;

	public String getDeviceVersion() {
		return advancedDevice ? "21.1" : "20.0";
	}

	public String getProfileVersion() {
		return advancedProfile ? "21.7" : "20.0";
	}

	public static String getVersionForAbove20(boolean above20) {
		return above20 ? "20.0" : "19.0";
	}

	/**
	 * Only the ENTERPRISE type can get a newer version; other types always get "20.0". The checks
	 * run newest first: a 22+ server gets "22.0", then "21.5", then "21.2".
	 */
	public String getEnterpriseDirectoryVersion(DirectoryType dirType) {
		return major22OrAbove && DirectoryType.ENTERPRISE == dirType ? "22.0" : 
			enterpriseSearchByFullName && DirectoryType.ENTERPRISE == dirType ? "21.5" : 
				advancedEnterpriseDirectory && DirectoryType.ENTERPRISE == dirType ? "21.2" : "20.0";
	}

	public boolean isEnterpriseSearchByFullName() {
		return enterpriseSearchByFullName;
	}

	/**
	 * Flags are computed into locals and assigned together at the end, so each call fully replaces
	 * the previous state. For example, version 21.3 gives advAd and advDev true and byFullName and
	 * advPro false, which leads to directory version "21.2", device version "21.1" and profile
	 * version "20.0".
	 */
	public void updateFromProtocolVersion(ProtocolVersion bwVersion) {
		boolean advAd = false;
		boolean byFullName = false;
		boolean major22OrAbove = false;
		boolean advDev = false;
		boolean advPro = false;

		if (bwVersion.getMajor() > 21) {
			major22OrAbove = true;
		}
		
		if (bwVersion.getMajor() > 21 || (bwVersion.getMajor() == 21 && bwVersion.getMinor() >= 5)) {
			byFullName = true;
		}
		if (bwVersion.getMajor() > 21 || (bwVersion.getMajor() == 21 && bwVersion.getMinor() > 1)) {
			advAd = true;
		}
		if (bwVersion.getMajor() > 21 || (bwVersion.getMajor() == 21 && bwVersion.getMinor() > 6)) {
			advPro = true;
		}
		if (bwVersion.getMajor() > 21 || (bwVersion.getMajor() == 21 && bwVersion.getMinor() > 0)) {
			advDev = true;
		}
		// patched servers may support newer enterprise directory versions
		for (Command cmd : bwVersion.getPatchedCommands()) {
			if (cmd.getPath().equals("/v2.0/user/%userid%/directories/enterprise")) {
				for (CommandVersion version : cmd.getVersions()) {
					if (version.getVersion().equals("21.2")) {
						advAd = true;
					}
					if (version.getVersion().equals("21.5")) {
						byFullName = true;
					}
				}
			}
		}
		advancedEnterpriseDirectory = advAd;
		enterpriseSearchByFullName = byFullName;
		this.major22OrAbove = major22OrAbove;
		advancedDevice = advDev;
		advancedProfile = advPro;
	}
}
