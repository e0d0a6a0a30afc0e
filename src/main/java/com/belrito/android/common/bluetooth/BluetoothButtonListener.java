package com.belrito.android.common.bluetooth;

/**
 * Receives the call button and connection events of a Bluetooth headset.
 */
public interface BluetoothButtonListener {
	void onBluetoothCallButtonPressed();
	void onBluetoothCallButtonLongPressed();
	void onBluetoothHeadsetConnected();
	void onBluetoothHeadsetDisconnected();
	void onAudioStateChanged(int state);
}
