package testsupport;

import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.XsiConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.net.ServerSocket;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.RuntimeEnvironment;

import xsi.XsiServer;

/** The servers the app talks to, started once per JVM: the XSI stand-in on a free port and Prosody. */
public final class Servers {

    public static final String LICENCE = "BroadTouch Business Communicator Mobile - Video";

    private static XsiServer xsi;

    private Servers() {
    }

    /** Starts both servers if needed; alice and bob hold the client licence (the test's own account data). */
    public static synchronized XsiServer xsi() {
        if (xsi == null) {
            try {
                int port;
                try (ServerSocket s = new ServerSocket(0)) {
                    port = s.getLocalPort();
                }
                XsiServer server = new XsiServer(new File("stubs/xsi/data.xml")).start(port);
                server.assignService("alice@127.0.0.1", LICENCE);
                server.assignService("bob@127.0.0.1", LICENCE);
                if (new ProcessBuilder("bash", "stubs/xmpp/start.sh").inheritIO().start().waitFor() != 0) {
                    throw new IllegalStateException("Prosody did not start");
                }
                xsi = server;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return xsi;
    }

    public static int port() {
        return xsi().getPort();
    }

    public static String xsiUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** A user's XSI client, built as ClientCommonApplication.refreshXsiClient builds it from the stored login. */
    public static XsiClient client(String user, String password) {
        return new XsiClient(RuntimeEnvironment.getApplication(), new XsiConfig(xsiUrl(), user, password,
                "/com.belrito.xsi-actions/", -1, false), null, "test");
    }

    /** A document of the user's as the XSI server now holds it (path below /user/{user}/). */
    public static String doc(String user, String password, String path) {
        return send("GET", user, password, path);
    }

    /** Sends a request (GET, DELETE) for a document of the user's and returns the reply. */
    public static String send(String method, String user, String password, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(xsiUrl() + "/com.belrito.xsi-actions/v2.0/user/" + user + "/" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
    /** The other user, as a plain Smack client on Prosody (not the app), with an empty roster. */
    public static XMPPConnection xmppUser(String name, String password) {
        xsi();
        try {
            XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "127.0.0.1"));
            c.connect();
            c.login(name, password, "peer");
            for (RosterEntry entry : c.getRoster().getEntries()) {
                c.getRoster().removeEntry(entry);
            }
            return c;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
