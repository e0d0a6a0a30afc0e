package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.invite.CallInfoLoader;

/**
 * The call controller as a live meeting uses it: a VoIP call placed with a meeting token, its
 * audio routing, mute and video, and the in-call screen's listeners.
 */
public interface ILiveMeetingCallController {
	void configureLiveMeeting(CallInfoLoader callInfoLoader, Class<?> clazz, String appName);

	void startVoIPCall(String configuration, String number, String token, boolean videoMuted);

	void endCall();

	void executeMute();

	void muteVideo(boolean videoMuted);

	void swapCamera();

	boolean hasNetworkConnectivity();

	void addNativeCallListener(TelephonyStateListener listener);

	void setRejectOnNativeCallAnswered();

	void setCallEventsListener(CallEventsListener callEventsListener);

	void removeCallEventsListener(CallEventsListener callEventsListener);

	void setMediaListener(VideoViewsAspectRatioListener mediaListener);

	boolean isBluetoothDeviceAvailable();

	boolean isWaitingForAudioRouteChange();

	boolean isAudioThroughBluetooth();

	boolean getSpeakerOn();

	void audioThroughSpeaker();

	void audioThroughHandset();

	void audioThroughBluetooth();
}
