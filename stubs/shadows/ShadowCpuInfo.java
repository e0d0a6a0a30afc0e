package shadows;

import com.belrito.cpuinfo.CpuInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native cpuinfo library: reports the CPU family of the machine running the app
 * (cpu-features codes: 1 ARM, 2 x86, 4 ARM64, 5 x86-64) and no feature flags.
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
        String arch = System.getProperty("os.arch", "");
        if (arch.contains("aarch64")) {
            return 4;
        } else if (arch.startsWith("arm")) {
            return 1;
        } else if (arch.contains("64")) {
            return 5;
        }
        return 2;
    }
}
