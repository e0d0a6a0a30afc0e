/*
 * Holds one call-log entry: the identity fields (name, number, time, call id, type code), plus
 * optional fields for the enhanced log: dialed, called, connected and redirecting parties, and
 * answer and release times in milliseconds. compareTo delegates to compareByTime, so sorting a
 * list of records puts the newest first. equals and hashCode both depend on name, number, time,
 * callId and type. The display getters choose between the plain and the enhanced fields by
 * checking the enhanced flag together with isOutgoing. Call durations come from the answer and
 * release times.
 */
package com.belrito.android.xsilibrary.core;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrito.android.phone.PhoneNumberFormatter;

import java.io.Serializable;
import java.util.Date;

public final class CallRecord implements Serializable, Comparable {
    private String name;
    private String number;
    private Date time;
    private String subscriberType;
    private String dialedNumber;
    private String calledNumber;
    private String calledDirectoryName;
    private String calledGroupId;
    private String connectedNumber;
    private String connectedName;
    private String basicCallType;
    /**
     * These three times are in milliseconds, as getDuration divides their difference by 1000. A
     * value of 0 means the time was never set, which getDuration and isAnswered both rely on.
     */
    private long startTime;
    private long answerTime;
    private long releaseTime;
    private String securityClassification;
    private String redirectingNumber;
    private String redirectingName;
    private String redirectingReason;
    private boolean enhanced;

    private String callId;
    /**
     * Type code compared against 32, 64 and 128 by isOutgoing, isIncoming and isMissed. Any other
     * value matches none of the three.
     */
    private int type;

    private int contactId;

    private boolean pending;

    /**
     * A new record starts with type 32, so isOutgoing is true until setType changes it. contactId
     * is -1 until setContactId is called.
     */
    public CallRecord() {
        this.enhanced = false;
        this.type = 32;
        this.contactId = -1;
        this.pending = false;
    }

    @Override
    public final int compareTo(Object another) {
        // Any argument that is not a CallRecord throws ClassCastException here.
        CallRecord anotherRecord = (CallRecord) another;
        return compareByTime(anotherRecord);
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setNumber(String number) {
        this.number = number;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setTime(Date time) {
        this.time = time;
    }

    public final void setCallId(String id) {
        callId = id;
    }

    public final boolean isOutgoing() {
        return type == 32;
    }

    public final boolean isIncoming() {
        return type == 64;
    }

    public final boolean isMissed() {
        return type == 128;
    }

    public final String getCallId() {
        return callId;
    }

    @Override
    public final boolean equals(Object o) {
        boolean matches;
        boolean result = true;
        if (this == o) {
            return true;
        }
        if (o instanceof CallRecord) {
            CallRecord callRecord = (CallRecord) o;
            // Name, callId and number go through equalsOrBothEmpty, so null and "" match each
            // other. Time is compared with equals on this record's own time, so that time must be
            // non-null or the call throws NullPointerException.
            if (equalsOrBothEmpty(name, callRecord.name) && equalsOrBothEmpty(callId, callRecord.callId) && equalsOrBothEmpty(number, callRecord.number) && time.equals(callRecord.time) && type == callRecord.type) {
                matches = true;
            } else {
                matches = false;
            }
            if (!matches) {
                result = false;
            }
            return result;
        }
        return false;
    }

    /**
     * True when both strings are null or empty, or when a is non-empty and equal to b. For
     * example, (null, "") gives true, while ("123", null) gives false.
     */
    private static boolean equalsOrBothEmpty(String a, String b) {
        return (TextUtils.isEmpty(a) && TextUtils.isEmpty(b)) || (!TextUtils.isEmpty(a) && a.equals(b));
    }

    @Override
    public final int hashCode() {
        // 629 is 17 * 37, the usual seed-and-multiply scheme. hashCode is called on name, number,
        // time and callId, so all four must be non-null here.
        int result = name.hashCode() + 629;
        return (((result * 37 + number.hashCode()) * 37 + time.hashCode()) * 37 + callId.hashCode()) * 37 + type;
    }

    /**
     * Null or empty input returns "" and never reaches PhoneNumberFormatter.
     */
    private static String formatNumber(String number) {
        String formatted;
        if (TextUtils.isEmpty(number)) {
            formatted = "";
        } else {
            formatted = PhoneNumberFormatter.format(number);
        }
        return formatted;
    }

    public final Date getTime() {
        return time;
    }

    public final void setSubscriberType(String subscriberType) {
        this.subscriberType = subscriberType;
    }

    public final void setDialedNumber(String dialedNumber) {
        this.dialedNumber = dialedNumber;
    }

    public final void setCalledNumber(String calledNumber) {
        this.calledNumber = calledNumber;
    }

    public final void setCalledDirectoryName(String calledDirectoryName) {
        this.calledDirectoryName = calledDirectoryName;
    }

    public final void setCalledGroupId(String calledGroupId) {
        this.calledGroupId = calledGroupId;
    }

    public final void setConnectedNumber(String connectedNumber) {
        this.connectedNumber = connectedNumber;
    }

    public final void setConnectedName(String connectedName) {
        this.connectedName = connectedName;
    }

    public final void setBasicCallType(String basicCallType) {
        this.basicCallType = basicCallType;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final void setAnswerTime(long answerTime) {
        this.answerTime = answerTime;
    }

    public final void setReleaseTime(long releaseTime) {
        this.releaseTime = releaseTime;
    }

    public final String getDuration() {
        String formatElapsedTime;
        // A zero answer time or release time means there is no duration, so the result is "".
        if (answerTime == 0 || releaseTime == 0) {
            formatElapsedTime = "";
        } else {
            // The millisecond difference is turned into seconds for formatElapsedTime. For
            // example, answer 1000 and release 126000 give 125 seconds, which formats as "02:05".
            formatElapsedTime = DateUtils.formatElapsedTime((releaseTime - answerTime) / 1000);
        }
        return formatElapsedTime;
    }

    public final void setSecurityClassification(String securityClassification) {
        this.securityClassification = securityClassification;
    }

    public final void setRedirectingNumber(String redirectingNumber) {
        this.redirectingNumber = redirectingNumber;
    }

    public final String getRedirectingName() {
        return redirectingName;
    }

    public final void setRedirectingName(String redirectingName) {
        this.redirectingName = redirectingName;
    }

    public final void setRedirectingReason(String redirectingReason) {
        this.redirectingReason = redirectingReason;
    }

    public final boolean isEnhanced() {
        return enhanced;
    }

    public final void setEnhanced(boolean isEnhanced) {
        enhanced = isEnhanced;
    }

    public final boolean isHuntGroup() {
        // Exact string match, so a null or differently cased reason gives false.
        return "hunt-group".equals(redirectingReason);
    }

    public final String getNumber() {
        return number;
    }

    public final String getName() {
        return name;
    }

    public final String getRedirectTarget() {
        return redirectingNumber;
    }

    public final boolean isRedirected() {
        // Any non-empty reason counts, so every hunt-group record is also redirected.
        return !TextUtils.isEmpty(redirectingReason);
    }

    public final boolean isAnswered() {
        // An answer time of 0 or less means not answered.
        return answerTime > 0;
    }

    /**
     * The hunt group a call came through is the party that redirected it.
     */
    public final String getHuntGroupName() {
        return redirectingName;
    }

    public final String getDisplayName() {
        // For enhanced placed calls the called party's directory name is returned as is, without
        // the empty-to-"" substitution below.
        if (enhanced && isOutgoing()) {
            return calledDirectoryName;
        }
        return TextUtils.isEmpty(name) ? "" : name;
    }

    public final String getFormattedNumber() {
        String source;
        // Enhanced placed calls show the dialed number instead of number.
        if (enhanced && isOutgoing()) {
            source = dialedNumber;
        } else {
            source = number;
        }
        // formatNumber turns a null or empty source into "", so an enhanced outgoing record with
        // no dialed number yields "".
        return formatNumber(source);
    }

    public final int compareByTime(CallRecord another) {
        // The comparison is reversed so later times sort first. Records with no time sort after
        // those with one, and two records with no time compare as equal.
        if (time == null) {
            return another.time == null ? 0 : 1;
        }
        // For example, this record at 10:00 and another at 11:00 give another.time.compareTo(time)
        // > 0, so this record sorts after the other.
        return another.time != null ? another.time.compareTo(time) : -1;
    }

    public final int getContactId() {
        return contactId;
    }

    public final void setContactId(int contactId) {
        this.contactId = contactId;
    }
}
