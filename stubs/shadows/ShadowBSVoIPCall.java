package shadows;

import com.belrito.voipclient.BSVoIPClient;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native half of a VoIP call (see BSVoIPClient, the stand-in VoIP engine): each
 * native method of BSVoIPCall reads or drives the engine's Line of the call.
 */
@Implements(className = "com.belrito.voipclient.BSVoIPCall")
public class ShadowBSVoIPCall {
    @RealObject
    private Object realCall;

    private BSVoIPClient.Line line() {
        return BSVoIPClient.line(((IVoIPCall) realCall).getCallID());
    }

    private int id() {
        return ((IVoIPCall) realCall).getCallID();
    }

    @Implementation
    protected long getCallStartTimeAsSecsFromEpoch() {
        BSVoIPClient.Line line = line();
        return line != null ? line.startSecs : 0;
    }

    @Implementation
    protected long getCallDuration() {
        long start = getCallStartTimeAsSecsFromEpoch();
        return start != 0 ? System.currentTimeMillis() / 1000 - start : 0;
    }

    @Implementation
    protected boolean holdCallNative() {
        return BSVoIPClient.hold(id(), true);
    }

    @Implementation
    protected boolean resumeCallNative() {
        return BSVoIPClient.hold(id(), false);
    }

    @Implementation
    protected boolean acceptCall(int acceptMode) {
        return BSVoIPClient.accept(id(), acceptMode);
    }

    @Implementation
    protected URI callUri() {
        BSVoIPClient.Line line = line();
        return line != null ? line.uri : null;
    }

    @Implementation
    protected boolean endCall() {
        return BSVoIPClient.end(id(), IVoIPCall.BS_REASON_TERMINATED);
    }

    @Implementation
    protected boolean rejectCallWithReason(int reason) {
        return BSVoIPClient.end(id(), IVoIPCall.BS_REASON_TERMINATED);
    }

    @Implementation
    protected boolean upgradeCallToVideo() {
        return BSVoIPClient.changeMedia(id(), true);
    }

    @Implementation
    protected boolean downgradeCallToAudio() {
        return BSVoIPClient.changeMedia(id(), false);
    }

    @Implementation
    protected boolean transferCallToCall(IVoIPCall call) {
        return BSVoIPClient.transfer(id(), null, call);
    }

    @Implementation
    protected boolean transferCallToUri(URI uri) {
        return BSVoIPClient.transfer(id(), uri, null);
    }

    @Implementation
    protected int getCallRecordingMode() {
        // BS_CALL_RECORDING_MODE_ON_DEMAND
        return 3;
    }

    @Implementation
    protected int getCallRecordingState() {
        BSVoIPClient.Line line = line();
        return line != null ? line.recordingState : IVoIPCall.BS_CALL_RECORDING_STATE_NONE;
    }

    @Implementation
    protected boolean startCallRecording() {
        return BSVoIPClient.setRecordingState(id(), IVoIPCall.BS_CALL_RECORDING_STATE_STARTED);
    }

    @Implementation
    protected boolean stopCallRecording() {
        return BSVoIPClient.setRecordingState(id(), IVoIPCall.BS_CALL_RECORDING_STATE_STOPPED);
    }

    @Implementation
    protected boolean pauseCallRecording() {
        return BSVoIPClient.setRecordingState(id(), IVoIPCall.BS_CALL_RECORDING_STATE_PAUSED);
    }

    @Implementation
    protected boolean resumeCallRecording() {
        return BSVoIPClient.setRecordingState(id(), IVoIPCall.BS_CALL_RECORDING_STATE_STARTED);
    }

    @Implementation
    protected int getCallType() {
        BSVoIPClient.Line line = line();
        return line != null ? line.type : IVoIPCall.BS_CALL_TYPE_INVALID;
    }

    @Implementation
    protected int getCallState() {
        BSVoIPClient.Line line = line();
        return line != null ? line.state : IVoIPCall.BS_CALL_STATE_CLOSED;
    }

    @Implementation
    protected boolean isStartedVideo() {
        BSVoIPClient.Line line = line();
        return line != null && line.startedVideo;
    }

    @Implementation
    protected boolean isHeld() {
        return getCallState() == IVoIPCall.BS_CALL_STATE_ON_HOLD;
    }

    @Implementation
    protected boolean isHeldByTheRemote() {
        return getCallState() == IVoIPCall.BS_CALL_STATE_ON_HOLD_BY_PEER;
    }

    @Implementation
    protected boolean isOutgoingCall() {
        BSVoIPClient.Line line = line();
        return line != null && line.outgoing;
    }

    @Implementation
    protected boolean muteAudio() {
        return setFlag(0, true);
    }

    @Implementation
    protected boolean unmuteAudio() {
        return setFlag(0, false);
    }

    @Implementation
    protected boolean isMutedAudio() {
        BSVoIPClient.Line line = line();
        return line != null && line.audioMuted;
    }

    @Implementation
    protected boolean muteVideo() {
        return setFlag(1, true);
    }

    @Implementation
    protected boolean unmuteVideo() {
        return setFlag(1, false);
    }

    @Implementation
    protected boolean isMutedVideo() {
        BSVoIPClient.Line line = line();
        return line != null && line.videoMuted;
    }

    @Implementation
    protected boolean holdLocalRenderer() {
        return setFlag(2, true);
    }

    @Implementation
    protected boolean unholdLocalRenderer() {
        return setFlag(2, false);
    }

    @Implementation
    protected boolean isHeldLocalRenderer() {
        BSVoIPClient.Line line = line();
        return line != null && line.localRendererHeld;
    }

    @Implementation
    protected boolean holdRemoteRenderer() {
        return setFlag(3, true);
    }

    @Implementation
    protected boolean unholdRemoteRenderer() {
        return setFlag(3, false);
    }

    @Implementation
    protected boolean isHeldRemoteRenderer() {
        BSVoIPClient.Line line = line();
        return line != null && line.remoteRendererHeld;
    }

    private boolean setFlag(int flag, boolean value) {
        BSVoIPClient.Line line = line();
        if (line == null) {
            return false;
        }
        switch (flag) {
            case 0: line.audioMuted = value; break;
            case 1: line.videoMuted = value; break;
            case 2: line.localRendererHeld = value; break;
            default: line.remoteRendererHeld = value; break;
        }
        return true;
    }

    @Implementation
    protected boolean swapCamera() {
        BSVoIPClient.Line line = line();
        if (line != null) {
            line.backCamera = !line.backCamera;
        }
        return line != null;
    }

    @Implementation
    protected boolean rotateCamera(int cameraRotation) {
        return line() != null;
    }

    @Implementation
    protected boolean sendDtmfSymbol(char symbol) {
        return getCallState() == IVoIPCall.BS_CALL_STATE_OPEN;
    }

    @Implementation
    protected String getSecurityLevel() {
        return null;
    }
}
