/*
 * Wraps a rest Manager for one user's XSI call control: the constructor turns XsiSettings into
 * connection settings plus a root and user path, and every request builds a path under one of them
 * and goes through sendPath. Call events come from a daemon Timer that polls getCalls every
 * POLL_PERIOD ms, from registerForEventPackage until unregisterForEventPackage or release. Each
 * poll reply is compared by call id with lastCalls in callEvents, which reports calls that came or
 * went; a reply with no such change reaches the callback as one subscription event. Results of all
 * requests arrive through IResultCallback, including requests the Manager refused to send.
 */
package com.belrito.xsicore;

import android.net.Uri;

import com.belrito.android.logging.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * XSI call control for one user. The Actions (calls, hold, talk, transfer, conference, release,
 * logout) are real XSI requests through rest.Manager to the user's calls under the actions path.
 *
 * Stand-in for the native XSI Events engine: registerForEventPackage opens no event channel on
 * the server; it polls the user's calls (GET .../calls every two seconds) and hands each reply on
 * as an "xsi:CallSubscriptionEvent" (or, when calls came or went, as their events: callEvents) whose data holds the reply's Calls element as "calls" and its
 * conference, if any, as "conference".
 */
public class XsiManager {
    private static final String TAG = "XsiManager";
    private static final String SUBSCRIPTION_EVENT = "xsi:CallSubscriptionEvent";
    private static final String ORIGINATED_EVENT = "xsi:CallOriginatedEvent";
    private static final String RECEIVED_EVENT = "xsi:CallReceivedEvent";
    private static final String RELEASED_EVENT = "xsi:CallReleasedEvent";
    /**
     * Poll interval in ms, so a call shows up or ends in events up to two seconds late.
     */
    private static final long POLL_PERIOD = 2000;

    private final Manager manager;
    private final String userPath;
    private final String rootPath;
    private IXsiEventCallback eventCallback;
    /**
     * Volatile so getEventChannelStatus on any thread sees what the synchronized register,
     * unregister and release methods write.
     */
    private volatile int eventChannelStatus;
    /**
     * Non-null exactly while polling runs; the synchronized methods check it so at most one timer
     * exists.
     */
    private Timer poller;
    /** The calls of the last poll by id, null before the first. */
    private Map<String, Variant> lastCalls;

    public XsiManager(XsiSettings xsiSettings) throws Exception {
        String domain = xsiSettings.getXsiDomain();
        if (domain == null) {
            throw new Exception("No XSI domain");
        }
        if (!domain.contains("://")) {
            domain = "https://" + domain;
        }
        Uri uri = Uri.parse(domain);
        Settings settings = new Settings();
        // getPort is -1 when no port is given; an explicit one stays with the host, so the example
        // yields domain "xsp:8080" with SSL enabled.
        settings.setDomain(uri.getPort() != -1 ? uri.getHost() + ":" + uri.getPort() : uri.getHost());
        settings.setSslEnabled("https".equals(uri.getScheme()));
        settings.setUserName(xsiSettings.getUserName());
        settings.setPassword(xsiSettings.getPassword());
        settings.setUserAgent(xsiSettings.getUserAgent());
        settings.setAuthentication(xsiSettings.getAuthentication());
        settings.setIgnoreSslErrors(xsiSettings.isIgnoreSslErrors());
        settings.setRequestTimeout(xsiSettings.getRequestTimeout());
        settings.setReuseConnection(true);
        manager = new Manager(settings);

        String actionsPath = xsiSettings.getXsiActionsPath();
        // Falls back to a default, then makes the actions path begin and end with a slash, so
        // "xsi-actions" becomes "/xsi-actions/".
        if (actionsPath == null || actionsPath.isEmpty()) {
            actionsPath = "/com.belrito.xsi-actions/";
        }
        if (!actionsPath.startsWith("/")) {
            actionsPath = "/" + actionsPath;
        }
        if (!actionsPath.endsWith("/")) {
            actionsPath = actionsPath + "/";
        }
        String base = uri.getPath() != null ? uri.getPath() : "";
        // Dropping the trailing slash avoids a double slash when joined: path "/api/" gives root
        // "/api" and user path "/api/xsi-actions/v2.0/user/" plus the encoded user name.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        rootPath = base;
        // Uri.encode keeps characters such as '@' in the user name inside one path segment.
        userPath = base + actionsPath + "v2.0/user/" + Uri.encode(xsiSettings.getUserName());
    }

    public static void debugHelper() {
        Manager.debugHelper();
    }

    public void registerEventChannelCallback(IXsiEventCallback callback) {
        // Read on every poll reply, so a callback set or replaced later takes effect from the next
        // reply.
        this.eventCallback = callback;
    }

    /**
     * 0 when no event channel is open, 1 while one is.
     */
    public int getEventChannelStatus() {
        return eventChannelStatus;
    }

    public synchronized void registerForEventPackage(int eventPackage) {
        // A second call while polling keeps the running timer and sends no second opened
        // notification.
        if (poller != null) {
            return;
        }
        eventChannelStatus = 1;
        // Daemon timer, so it does not keep the process alive; the first poll runs at once, then
        // every POLL_PERIOD ms.
        poller = new Timer("xsi-events", true);
        poller.schedule(new TimerTask() {
            @Override
            public void run() {
                getCalls(new IResultCallback() {
                    @Override
                    public void onRequestFinished(int status, Variant data, int httpResponse, Map<String, String> headers) {
                        // Copied once so the null check and the calls below use the same callback.
                        IXsiEventCallback callback = eventCallback;
                        // Only a successful reply (status 0) is read; a failed one or one without
                        // Calls is skipped until the next tick.
                        Variant calls = status == 0 ? data.getSubValue("Calls") : null;
                        // When callEvents reports a change, its per-call events replace the
                        // subscription event for this reply; the first poll after opening always
                        // gives a subscription event.
                        if (callback != null && calls != null && !callEvents(callback, calls)) {
                            ArrayList<Variant> children = new ArrayList<Variant>();
                            // The event data holds the call list under "calls" and, when present,
                            // the conference element beside it.
                            children.add(Variant.node("calls", calls.getList()));
                            if (calls.getSubValue("conference") != null) {
                                children.add(calls.getSubValue("conference"));
                            }
                            callback.onEventReceived(SUBSCRIPTION_EVENT, Variant.node("eventData", children));
                        }
                    }
                });
            }
        }, 0, POLL_PERIOD);
        // Notified on the caller's thread right after scheduling, while the first poll may already
        // be running.
        if (eventCallback != null) {
            eventCallback.onEventChannelOpened();
        }
    }

    /**
     * Hands on a call that appeared since the last poll as "xsi:CallOriginatedEvent" (or
     * "xsi:CallReceivedEvent" when the user is its terminator) and one that went as
     * "xsi:CallReleasedEvent", each with the call as "call"; true if there was one. The first poll
     * after the channel opens has none.
     */
    private boolean callEvents(IXsiEventCallback callback, Variant calls) {
        // LinkedHashMap keeps reply order, so new calls are reported in the order the server lists
        // them.
        Map<String, Variant> now = new LinkedHashMap<String, Variant>();
        Variant list = calls.getSubValue("call*", Variant.LIST);
        // A reply with no call elements gives an empty map, which reports every previous call as
        // released.
        for (Variant call : list == null ? Collections.<Variant>emptyList() : list.getList()) {
            // Calls are keyed by callId text; two calls with the same id keep only the later one.
            now.put(text(call, "callId"), call);
        }
        Map<String, Variant> last = lastCalls;
        // Stored before comparing, so the next poll compares against this reply even when nothing
        // changed.
        lastCalls = now;
        // First poll after opening: no baseline yet, so nothing is reported as new.
        if (last == null) {
            return false;
        }
        boolean changed = false;
        // Releases are reported before new calls: last {A, B} and now {B, C} give a released event
        // for A, then one for C, and true.
        for (Map.Entry<String, Variant> e : last.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                callback.onEventReceived(RELEASED_EVENT, Variant.node("eventData", Collections.singletonList(e.getValue())));
                changed = true;
            }
        }
        for (Map.Entry<String, Variant> e : now.entrySet()) {
            if (!last.containsKey(e.getKey())) {
                // A call whose personality is "Terminator" is incoming for this user; any other
                // value, or none, counts as originated.
                callback.onEventReceived("Terminator".equals(text(e.getValue(), "personality")) ? RECEIVED_EVENT : ORIGINATED_EVENT,
                        Variant.node("eventData", Collections.singletonList(e.getValue())));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Empty string for a missing child or one whose value is not a string.
     */
    private static String text(Variant v, String name) {
        try {
            return v.getSubValue(name) == null ? "" : v.getSubValue(name).getString();
        } catch (Variant.TypeException e) {
            return "";
        }
    }

    public synchronized void unregisterForEventPackage(int eventPackage) {
        if (poller != null) {
            // Timer.cancel stops future runs; a poll already running still finishes and may
            // deliver one more event.
            poller.cancel();
            poller = null;
        }
        // Clearing the baseline makes the next registration start fresh, so its first poll sends a
        // subscription event.
        lastCalls = null;
        eventChannelStatus = 0;
        if (eventCallback != null) {
            eventCallback.onEventChannelClosed();
        }
    }

    public void getCalls(IResultCallback callback) {
        send("/calls", Manager.GET, null, callback);
    }

    /** The user's feature access codes: the profile's Fac document. */
    public void getFac(IResultCallback callback) {
        send("/profile/Fac", Manager.GET, null, callback);
    }

    public void newCall(String address, String personality, String callId, String location, String remoteParty,
            String displayName, String extTrackingId, IResultCallback callback) {
        // Only the address is sent, encoded as a query parameter of the new-call request.
        send("/calls/new?address=" + Uri.encode(address), Manager.POST, null, callback);
    }

    public void talk(String callId, IResultCallback callback) {
        send("/calls/" + Uri.encode(callId) + "/Talk", Manager.PUT, null, callback);
    }

    public void hold(String callId, IResultCallback callback) {
        send("/calls/" + Uri.encode(callId) + "/Hold", Manager.PUT, null, callback);
    }

    public void releaseCall(String callId, boolean decline, int reason, IResultCallback callback) {
        // DELETE ends the call; decline adds a query flag.
        send("/calls/" + Uri.encode(callId) + (decline ? "?decline=true" : ""), Manager.DELETE, null, callback);
    }

    public void blindTransfer(String callId, String address, boolean toVoiceMail, IResultCallback callback) {
        // With toVoiceMail the request goes to VmTransfer and leaves the address out.
        send("/calls/" + Uri.encode(callId) + (toVoiceMail ? "/VmTransfer" : "/BlindTransfer?address=" + Uri.encode(address)),
                Manager.PUT, null, callback);
    }

    public void consultTransfer(String callId, String otherCallId, IResultCallback callback) {
        // The consulted call's id goes in as a query parameter on the first call's transfer.
        send("/calls/" + Uri.encode(callId) + "/ConsultTransfer?callId=" + Uri.encode(otherCallId), Manager.PUT, null, callback);
    }

    public void startConference(String[] callIds, IResultCallback callback) {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Conference><conferenceParticipantList>");
        for (String id : callIds) {
            // Call ids are written into the XML as given, one participant element each.
            body.append("<conferenceParticipant><callId>").append(id).append("</callId></conferenceParticipant>");
        }
        body.append("</conferenceParticipantList></Conference>");
        // Having a body makes sendPath mark the request as XML.
        send("/calls/Conference", Manager.POST, body.toString(), callback);
    }

    public void addParticipantToConference(String callId, IResultCallback callback) {
        send("/calls/Conference?callId=" + Uri.encode(callId), Manager.PUT, null, callback);
    }

    public void holdConference(IResultCallback callback) {
        send("/calls/Conference/Hold", Manager.PUT, null, callback);
    }

    public void unholdConference(IResultCallback callback) {
        send("/calls/Conference/Talk", Manager.PUT, null, callback);
    }

    public void endConference(IResultCallback callback) {
        send("/calls/Conference", Manager.DELETE, null, callback);
    }

    public void jLogout(IResultCallback callback) {
        // Logout goes under the root path, outside the user path: root "/api" gives
        // "/api/j_logout".
        sendPath(rootPath + "/j_logout", Manager.GET, null, callback);
    }

    public void networkAvailable() {
        manager.networkAvailable();
    }

    public void networkUnavailable() {
        manager.networkUnavailable();
    }

    /**
     * Stops polling and releases the Manager; unlike unregisterForEventPackage it neither clears
     * lastCalls nor notifies the callback.
     */
    public synchronized void release() {
        if (poller != null) {
            poller.cancel();
            poller = null;
        }
        eventChannelStatus = 0;
        manager.release();
    }

    private void send(String callsPath, int method, String body, IResultCallback callback) {
        sendPath(userPath + callsPath, method, body, callback);
    }

    private void sendPath(String path, int method, String body, final IResultCallback callback) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-BroadWorks-Protocol-Version", "20.0");
        // A body gets the XML content type; without one no content type is passed.
        boolean sent = manager.sendRequest(path, headers, body, body != null ? "application/xml; charset=UTF-8" : null,
                method, callback);
        if (!sent) {
            Logger.logError(TAG, "request not sent: " + path);
            // A request the Manager would not take still reaches the callback, on this thread,
            // with status 1, empty data and HTTP code 0, so callers handle failure in one place.
            callback.onRequestFinished(1, Variant.fromBytes(null), 0, Collections.<String, String>emptyMap());
        }
    }
}
