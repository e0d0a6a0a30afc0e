package com.belrito.voipclient;

/**
 * Storage the host gives the VoIP client for the data it keeps between runs.
 */
public interface IExternalStorage {
	public boolean storeData(String key, byte[] value);

	public byte[] restoreData(String key);
}
