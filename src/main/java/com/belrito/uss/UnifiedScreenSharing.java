/*
 * Connects a screen-sharing session to a TextureView through a native client, keyed by a room or
 * unique id. Loading the class loads four native libraries; failures are only logged. init hooks a
 * listener on the view and passes its Surface to the native side right away when a texture already
 * exists, or later from the listener. connect runs init and then the native start; disconnect and
 * stop end one id, and stopAll ends all of them. The background color is stored on the Java side
 * and pushed to the native side each time a surface is set up.
 */
package com.belrito.uss;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.belrito.android.logging.Logger;

public class UnifiedScreenSharing {
    private static String TAG = "com.belrito.UnifiedScreenSharing";

    private native boolean initInstance();
    private native void initSurface(Object surface, String roomId);
    private native void replaceSurface(Object surface, String roomId);
    private native void destroySurface(String roomId);
    private native void setBackgroundColorForRoom(int color, String roomId);
    private native void setUssSslMethodVersion(int sslVersion);

    public native void registerUssLogingCallback(IUssLoggingCallbackListener loggingListener);
    public native void release();

    /**
     Supported SSL methods
     */
    public enum SslMethodVersion {
        SSLv2 (0),
        SSLv23 (1),
        SSLv3 (2),
        TLSv1 (3),
        TLSv11 (4),
        TLSv12 (5);
        private int value;
        SslMethodVersion(int val) {value = val;}
        public final int getValueCode() {return value;}
    };

    public native boolean addCertificate(byte[] certificate);
    static {
        try {
            Logger.log(TAG, "Loading ussclient lib");
            System.loadLibrary("UCLoggerCore");
            System.loadLibrary("UCUtilsCore");
            System.loadLibrary("UCWebSocketsCore");
            System.loadLibrary("ussclient");
            Logger.log(TAG, "All libs have been loaded");
        } catch(Throwable t) {
            Logger.logError(TAG, "Can not load native libs", t);
        }
    }

    /**
     * Status codes come in two ranges: 0 to 3, and 4000 upward.
     */
    public static final int USS_STATUS_Code_No_Error = 0;
    public static final int USS_STATUS_Code_404_Not_Found_Error = 1;
    public static final int USS_STATUS_Code_409_User_Already_Joined = 2;
    public static final int USS_STATUS_Code_503_Capacity_Exceeded = 3;

    public static final int USS_STATUS_Participant_Dissmissed = 4000;
    public static final int USS_STATUS_Room_Closing_Owner_Request = 4001;
    public static final int USS_STATUS_RoomDurationExceeded = 4002;
    public static final int USS_STATUS_InactiveForTooLong = 4003;



    public static final int USS_STATE_Offline = 0;
    public static final int USS_STATE_Connected = 1;
    public static final int USS_STATE_Connecting = 2;
    public static final int USS_STATE_Disconnected = 3;
    public static final int USS_STATE_Disconnecting = 4;
    public static final int USS_STATE_JoinRoomResult = 5;
    public static final int USS_STATE_ShareStarted = 6;
    public static final int USS_STATE_SharePaused = 7;
    public static final int USS_STATE_ShareStopped = 8;
    public static final int USS_STATE_RoomClosed = 9;
    public static final int USS_STATE_ShareResumed = 10;

    /**
     * A separate scale from the USS_STATE values above, so 0 and 1 mean different things there.
     */
    public static final int USS_STATE_SharerStarted = 0;
    public static final int USS_STATE_SharerStoped = 1;

    private long m_handle;

    private TextureView view;

    public static final double DEFAULT_RATIO = 1.2222222d;

    /**
     * Only read when a surface is set up, so a color changed later applies from the next surface
     * setup for a room.
     */
    private int color = Color.GRAY;

    public native boolean start (String sharerName, int eventPackageVersion, String accessCode, String uniqueId, IUssCallbacksListener listener);

    public native void useProtocolVersion(int majorVersion);
    public native void enableLoggingCalback(boolean loggingEnabled);

    public UnifiedScreenSharing() {
        initInstance();
    }

    public static void initializeStaticDependencies() {
    }
    /**
     * Returns true only when the view already had a SurfaceTexture that gave a valid Surface.
     * Otherwise the surface reaches the native side later through the listener, and false is
     * returned.
     */
    public boolean init(final TextureView sharedTextureView, final String uniqueID) {


        view = sharedTextureView;
        boolean isTextureAttached = false;
        // A TextureView holds one listener, so this replaces any listener set by an earlier init
        // call on the same view.
        sharedTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if(surface != null) {
                    Surface theSurface = new Surface(surface);
                    if(theSurface.isValid()) {
                        initSurface(theSurface, uniqueID);
                        // The color is set after initSurface, so it goes to a room that already
                        // has its surface.
                        setBackgroundColorForRoom(color, uniqueID);
                    }
                }
            }

            @Override
            public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

            @Override
            public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells the TextureView not to release the SurfaceTexture itself.
                destroySurface(uniqueID);
                return false;
            }

            @Override
            public final void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });

        // If the texture already exists, onSurfaceTextureAvailable does not fire again for it, so
        // the surface is attached here directly.
        SurfaceTexture texture = sharedTextureView.getSurfaceTexture();
        if(texture != null) {
            Surface theSurface = new Surface(texture);
            if(theSurface.isValid()) {
                initSurface(theSurface, uniqueID);
                setBackgroundColorForRoom(color, uniqueID);

                isTextureAttached = true;
            }
        }

        return isTextureAttached;
    }

    /**
     * Re-runs init with the new view and id, with the same return value.
     */
    public boolean replace(final TextureView sharedTextureView, final String uniqueID){
        return init(sharedTextureView, uniqueID);
    }
    public void setBackgroundColor(int color) {
        this.color = color;
    }

    public void setSslMethodVersion(SslMethodVersion sslVersion) {
        setUssSslMethodVersion(sslVersion.getValueCode());
    }

    /**
     * init's result is not checked: start runs even when the surface is not yet attached, with
     * event package version -1 and an empty access code.
     */
    public boolean connect(String sharerName, TextureView sharedTextTextureView, String uniqueID, IUssCallbacksListener callbackListener) {
        init(sharedTextTextureView, uniqueID);
        return start(sharerName, -1, "", uniqueID, callbackListener);
    }
    /**
     * Always returns true; only the session for this id is stopped.
     */
    public boolean disconnect(String uniqueID) {
        stop(uniqueID);
        return true;
    }

    public native void stop(String uniqueID);
    public native void stopAll();
}
