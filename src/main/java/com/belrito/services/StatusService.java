package com.belrito.services;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.logging.Logger;

/**
 * The status of a user signed in on several clients at once (aggregated sign-in): presence and
 * status text are set for the account on the XMPP server, and each request reports its result
 * through a callback, code "0200001" for success.
 */
public class StatusService {

    public static final String SUCCESS = "0200001";
    public static final String FAILURE = "0500001";

    /**
     * The outcome of one request.
     */
    public static class StatusResult {
        public final String code;

        public StatusResult(String code) {
            this.code = code;
        }
    }

    public interface Callback {
        void onResult(StatusResult result);
    }

    /**
     * Sends the presence (mode 1 busy, 0 away; status the presence code) with the current text.
     */
    public boolean setPresence(String login, int mode, int status, Callback callback) {
        String text = ClientCommonApplication.getInstance().getXmppManager().getStatusText();
        return send(login, status, text, callback);
    }

    /**
     * Back to the default presence (available).
     */
    public boolean resetPresence(String login, Callback callback) {
        String text = ClientCommonApplication.getInstance().getXmppManager().getStatusText();
        return send(login, 0, text, callback);
    }

    public boolean setStatusMessage(String login, String message, Callback callback) {
        int status = ClientCommonApplication.getInstance().getXmppManager().getPresenceState();
        return send(login, status, message, callback);
    }

    public boolean clearStatusMessage(String login, Callback callback) {
        return setStatusMessage(login, "", callback);
    }

    /**
     * False when XMPP is not signed in; otherwise the callback gets the result later.
     */
    private boolean send(final String login, final int status, final String text, final Callback callback) {
        if (!ClientCommonApplication.isXmppAvailable() || !ClientCommonApplication.getInstance().getXmppManager().isSessionActive()) {
            return false;
        }
        new Thread("StatusService") {
            @Override
            public void run() {
                String code = SUCCESS;
                try {
                    ClientCommonApplication.getInstance().getXmppManager().updatePresence(status, text);
                } catch (Exception e) {
                    Logger.error("com.belrito.services", "status of " + login + " not set", e);
                    code = FAILURE;
                }
                callback.onResult(new StatusResult(code));
            }
        }.start();
        return true;
    }
}
