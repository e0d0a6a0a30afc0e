package com.belrito.android.common.calls.xsi;

import android.text.TextUtils;

import com.belrito.android.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An extended XSI call for the case of a conference.
 */
public class XsiConference extends XsiCall {

    /**
     * Id shared by all XSI conference calls.
     */
    public static final String ID_CONFERENCE = "XSI_CONFERENCE";

    private CopyOnWriteArrayList<XsiCall> participants;

    /**
     * Instantiates a new conference call with the conference id.
     */
    public XsiConference() {
        super(ID_CONFERENCE);
        participants = new CopyOnWriteArrayList<XsiCall>();
    }

    /**
     * Adds a participant to the conference call.
     * 
     * @param participant Call instance which is participant in this conference call.
     */
    public void addParticipant(XsiCall participant) {
        participants.add(participant);
    }

    /**
     * Updates an existing participant of the conference call.
     * 
     * @param participant Call instance which is participant in this conference call.
     */
    public void updateParticipant(XsiCall participant) {
        participants.remove(participant);
        participants.add(participant);
    }
    
    /**
     * Removes a participant from the conference call.
     * 
     * @param participant Call instance which is participant in this conference call.
     */
    public void removeParticipant(XsiCall participant) {
        participants.remove(participant);
    }

    /**
     * Gets all participants of the conference call.
     * 
     * @return list of conference call participants.
     */
    public List<XsiCall> getParticipants() {
        return participants;
    }

    @Override
    public boolean isConference() {
        return true;
    }

    @Override
    public String getName() {
        StringBuilder name = new StringBuilder();
        boolean isFirstContact = true;
        for (XsiCall contact : participants) {
            if (isFirstContact) {
                isFirstContact = false;
            } else {
                name.append(", ");
            }
            String displayName = contact.getName();
            if (!TextUtils.isEmpty(displayName)) {
                name.append(displayName);
            } else {
                String address = StringUtils.stripSipPrefix(contact.getAddress());
                name.append(address);
            }
        }
        return name.toString();
    }

    @Override
    public String getAddress() {
        return "Conference";
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof XsiConference)) {
            return false;
        }
        return super.equals(object);
    }

    /**
     * Check, whether this conference has particular participant.
     * 
     * @param participant Conference participant.
     * @return true, if call is member of this conference call I.e. it is its participant or false, otherwise.
     */
    public boolean hasParticipant(XsiCall participant) {
        return participants.contains(participant);
    }

    @Override
    public boolean hasCallControl() {
        Iterator<XsiCall> iterator = participants.iterator();
        XsiCall first = iterator.hasNext() ? iterator.next() : null;
        return first != null ? first.hasCallControl() : false;
    }
}
