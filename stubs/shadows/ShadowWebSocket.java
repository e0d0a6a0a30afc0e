package shadows;

import com.belrito.websockets.WebSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native WebSocket library (UCWebSocketsCore): a socket is created without them,
 * and as no WebSocket server stands behind it, a socket never opens (state 0, sends fail).
 */
@Implements(WebSocket.class)
public class ShadowWebSocket {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected boolean internalOpen(String url, String[] cipherSuiteName, String[] sslProtocolVersionName,
            boolean compressionEnable) {
        return false;
    }

    @Implementation
    protected void release() {
    }
}
