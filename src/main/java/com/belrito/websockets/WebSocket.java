/*
 * Wraps a natively implemented WebSocket. A static initializer loads three native libraries once
 * and records whether that worked. The constructor throws if loading failed, and otherwise calls
 * initInstance to set up the native side. Opening, sending, ping, close and state queries are all
 * native instance methods. finalize calls release when the object is collected.
 */
package com.belrito.websockets;

import android.util.Log;

import java.util.ArrayList;

public class WebSocket
{
    private static final boolean librariesLoaded;

    static
    {
        boolean libsLoaded = false;

        try
        {
            System.loadLibrary("UCLoggerCore");
            System.loadLibrary("UCUtilsCore");
            System.loadLibrary("UCWebSocketsCore");
            libsLoaded = true;
        }
        catch (UnsatisfiedLinkError | Exception e)
        {
            Log.e("WebSocket", "Failed to load library", e);
        }

        // The flag is assigned once, outside the try, so the static final field gets exactly one
        // assignment on both paths.
        librariesLoaded = libsLoaded;
    }

    private final ArrayList<Object> pendingObjects = new ArrayList<Object>();

    private static native boolean addCertificate(byte[] rawData);

    private native void attachCallbacks();

    private native void detachCallbacks();

    private native void initInstance();

    private native boolean internalOpen(String url, String[] cipherSuiteName, String[] sslProtocolVersionName, boolean compressionEnable);

    @Override
    protected void finalize() throws Throwable
    {
        release();
        super.finalize();
    }

    public native void close(int code, String reason);

    public native int getCloseCode();

    public native String getCloseReason();

    public native String getNegotiatedProtocol();

    public native int getState();

    public native boolean isValid();

    public native void ping(byte[] payload);

    public native void release();

    public native boolean sendBinaryMessage(byte[] message);

    public native boolean sendTextMessage(String message);

    public WebSocket() throws Exception
    {
        if (!librariesLoaded)
        {
            throw new Exception("Failed to load library");
        }

        initInstance();
    }
}
