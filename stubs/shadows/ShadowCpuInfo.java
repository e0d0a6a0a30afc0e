package shadows;

import android.os.Build;

import com.belrito.cpuinfo.CpuInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native cpuinfo library: reports the CPU family of the device's primary ABI
 * (Build.SUPPORTED_ABIS; cpu-features codes: 1 ARM, 2 x86, 4 ARM64, 5 x86-64, 0 unknown) and no
 * feature flags.
 */
@Implements(CpuInfo.class)
public class ShadowCpuInfo {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean isLibraryLoaded() {
        return true;
    }

    @Implementation
    protected static long getCpuFeatures() {
        return 0;
    }

    @Implementation
    protected static int getCpuFamily() {
        String abi = Build.SUPPORTED_ABIS.length == 0 ? "" : Build.SUPPORTED_ABIS[0];
        if (abi.startsWith("arm64")) {
            return 4;
        } else if (abi.startsWith("armeabi")) {
            return 1;
        } else if (abi.equals("x86_64")) {
            return 5;
        } else if (abi.equals("x86")) {
            return 2;
        }
        return 0;
    }
}
