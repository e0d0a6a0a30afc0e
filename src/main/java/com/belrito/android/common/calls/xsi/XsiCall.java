package com.belrito.android.common.calls.xsi;

/**
 * A call the XSI server reports for the user: its id, remote party, XSI state ("Alerting",
 * "Active", "Held", "Remote Held"), answer time and whether this client may control it. Two calls
 * are equal when their ids are.
 */
public class XsiCall {

    private final String callId;
    private String name = "";
    private String address = "";
    private String state = "";
    private long answerTime;
    private boolean callControl;

    public XsiCall(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isAlerting() {
        return "Alerting".equalsIgnoreCase(state);
    }

    public boolean isActive() {
        return "Active".equalsIgnoreCase(state);
    }

    public boolean isHeld() {
        return "Held".equalsIgnoreCase(state);
    }

    public boolean isRemotelyHeld() {
        return "Remote Held".equalsIgnoreCase(state);
    }

    /** The server held the call. */
    public void hold() {
        state = "Held";
    }

    /** The server took the call off hold. */
    public void resume() {
        state = "Active";
    }

    public long getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(long answerTime) {
        this.answerTime = answerTime;
    }

    public boolean hasCallControl() {
        return callControl;
    }

    public void setCallControl(boolean callControl) {
        this.callControl = callControl;
    }

    public boolean isConference() {
        return false;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof XsiCall && callId.equals(((XsiCall) object).callId);
    }

    @Override
    public int hashCode() {
        return callId.hashCode();
    }
}
