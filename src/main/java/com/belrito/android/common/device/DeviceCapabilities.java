/*
 * Static checks on what the device offers, each answered against the application context:
 * PackageManager feature queries, runtime permission checks through ContextCompat, the SDK level
 * and the CPU library. Several public methods simply return the result of another one, so callers
 * can ask by purpose while the test stays the same.
 */
package com.belrito.android.common.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.belrito.cpuinfo.CpuInfo;

import org.belrito.common.application.ClientCommonApplication;

/**
 * What the device offers the app: hardware features and the runtime permissions granted.
 */
public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    private static Context context() {
        // The application instance must exist before any check runs.
        return ClientCommonApplication.getInstance();
    }

    private static boolean hasPermission(String permission) {
        // Only PERMISSION_GRANTED counts; any other result is false.
        return ContextCompat.checkSelfPermission(context(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasFeature(String feature) {
        return context().getPackageManager().hasSystemFeature(feature);
    }

    public static boolean hasTelephony() {
        return hasFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasAudioCapability() {
        return hasFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Call-through and callback calls go out over the mobile network.
     */
    public static boolean hasCallThroughCapability() {
        return hasTelephony();
    }

    public static boolean isAudioSupported() {
        return hasAudioCapability();
    }

    public static boolean isVideoSupported() {
        // Any camera counts, front or back.
        return hasFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isCameraAvailable() {
        return hasFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * The device's CPU must be one of a family the cpuinfo library knows (0 is unknown).
     */
    public static boolean isSupportedDevice() {
        // Short-circuits, so the CPU family is asked for only once the library is loaded.
        return CpuInfo.isLibraryLoaded() && CpuInfo.getCpuFamily() != 0;
    }

    public static boolean isSupportedOsVersion() {
        // Lollipop is API level 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True from Android 10, where the app's own files need no storage permission.
     */
    public static boolean supportsStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean hasAudioPermission() {
        return hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasCameraPermissions() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    public static boolean hasCameraAndAudioPermissions() {
        // Both permissions must be granted.
        return hasCameraPermissions() && hasAudioPermission();
    }

    public static boolean hasVideoPermissions() {
        return hasCameraAndAudioPermissions();
    }

    public static boolean hasVoipPermissions() {
        return hasAudioPermission();
    }

    public static boolean hasCallPermissions() {
        // Needs telephony hardware as well as CALL_PHONE, so a device without telephony is false
        // even when the permission is granted.
        return hasTelephony() && hasPermission(Manifest.permission.CALL_PHONE);
    }

    public static boolean hasContactsPermission() {
        return hasPermission(Manifest.permission.READ_CONTACTS);
    }

    public static boolean canAccessLocalContacts() {
        return hasContactsPermission();
    }
}
