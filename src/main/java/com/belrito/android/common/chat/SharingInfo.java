package com.belrito.android.common.chat;

/**
 * Where a room's shared screen is served, from the share announcement a room member sends:
 * &lt;uss-share&gt;&lt;room-ip&gt;host&lt;/room-ip&gt;&lt;room-port&gt;port&lt;/room-port&gt;&lt;room-id&gt;room&lt;/room-id&gt;&lt;/uss-share&gt;.
 */
public class SharingInfo {

    private final String url;
    private final int port;
    private final String room;

    public SharingInfo(String url, int port, String room) {
        this.url = url;
        this.port = port;
        this.room = room;
    }

    private static String value(String body, String tag) {
        int start = body.indexOf("<" + tag + ">");
        int end = body.indexOf("</" + tag + ">");
        return start < 0 || end < start ? null : body.substring(start + tag.length() + 2, end).trim();
    }

    /**
     * The announcement's info; null when the body is no share announcement or names no host.
     */
    public static SharingInfo parse(String body) {
        if (body == null || !body.startsWith("<uss-share>")) {
            return null;
        }
        String url = value(body, "room-ip");
        if (url == null || url.length() == 0) {
            return null;
        }
        int port = 0;
        try {
            String portText = value(body, "room-port");
            port = portText == null ? 0 : Integer.parseInt(portText);
        } catch (NumberFormatException e) {
        }
        return new SharingInfo(url, port, value(body, "room-id"));
    }

    public String getUrl() {
        return url;
    }

    public int getPort() {
        return port;
    }

    public String getRoom() {
        return room;
    }
}
