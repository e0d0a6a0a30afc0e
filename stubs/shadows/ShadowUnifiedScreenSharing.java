package shadows;

import com.belrito.uss.IUssCallbacksListener;
import com.belrito.uss.IUssLoggingCallbackListener;
import com.belrito.uss.UnifiedScreenSharing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native screen-sharing client (ussclient): its native libraries are not loaded
 * and no sharing server stands behind it, so a session is accepted and shows nothing. It keeps the
 * room it was last started for until it is stopped.
 */
@Implements(UnifiedScreenSharing.class)
public class ShadowUnifiedScreenSharing {

    private static volatile String startedRoom;

    /** The room (unique id) of the running session, or null. */
    public static String startedRoom() {
        return startedRoom;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean initInstance() {
        return true;
    }

    @Implementation
    protected void initSurface(Object surface, String roomId) {
    }

    @Implementation
    protected void replaceSurface(Object surface, String roomId) {
    }

    @Implementation
    protected void destroySurface(String roomId) {
    }

    @Implementation
    protected void setBackgroundColorForRoom(int color, String roomId) {
    }

    @Implementation
    protected void setUssSslMethodVersion(int sslVersion) {
    }

    @Implementation
    protected void registerUssLogingCallback(IUssLoggingCallbackListener loggingListener) {
    }

    @Implementation
    protected void release() {
    }

    @Implementation
    protected boolean addCertificate(byte[] certificate) {
        return true;
    }

    @Implementation
    protected boolean start(String sharerName, int eventPackageVersion, String accessCode, String uniqueId,
            IUssCallbacksListener listener) {
        startedRoom = uniqueId;
        return true;
    }

    @Implementation
    protected void useProtocolVersion(int majorVersion) {
    }

    @Implementation
    protected void enableLoggingCalback(boolean loggingEnabled) {
    }

    @Implementation
    protected void stop(String uniqueID) {
        if (uniqueID != null && uniqueID.equals(startedRoom)) {
            startedRoom = null;
        }
    }

    @Implementation
    protected void stopAll() {
        startedRoom = null;
    }
}
