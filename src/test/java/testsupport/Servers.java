package testsupport;

import java.io.File;
import java.net.ServerSocket;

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
}
