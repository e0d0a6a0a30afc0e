/*
 * The call controller drives the in-call screen through these callbacks. They cover call status
 * changes (calling or ringing, early media, in call, hold, handover, resume, end requested) and
 * the foreground and background call views. They also cover video start, stop, layout and upgrade
 * prompts, and audio route, mute and call quality. The call clock, the end of the last call and
 * dismissing the screen's dialogs are reported here too.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.VideoUpgradeListener;

/**
 * The in-call screen, as the call controller updates it.
 */
public interface CallEventsListener {
	void onSpeakerPhoneSwitched(boolean onOff);
	void onTimeChanged(String clockTime);
	void onVideoRemoved(Call call);
	void removeVideoLayout();
	void callEstablished(Call call, boolean isBackgroundCall);
	void updateMuteUIControls(boolean isMuted);
	void updateCallsUI(Call call, boolean isBackground);
	void updateBackgroundView(Call bgCall, Call fgCall);
	void updateCallQuality(int level, boolean isVideo);
	void updateCallHoldAndVideoButtons(Call call);
	void updateAudioSourceUI();
	void updateDebugText(String txt);
	void onLastCallTerminated(boolean isCallRejected);
	void createVideoAcceptDialog(Call call, VideoUpgradeListener videoListener);
	void removeVideoAcceptDialog();
	void downgradedToAudio();
	void refreshCallFunctions();
	void updateVideoLayout(Call call);
	void rebuildBackgroundCalls(Call call);
	void onVideoStarted();
	void videoStarted();
	void onVideoStopped();
	void onCallStatusCallingOrRinging(boolean isCalling, Call call);
	void onCallStatusEarlyMedia(Call call);
	void onCallStatusIncall(boolean isFAC, boolean resetTimer);
	void onCallStatusHold(boolean remote);
	void onCallStatusHandover();
	void onCallStatusResume();
	void onCallStatusEndRequested();
	void dismissCallDialogs();
}
