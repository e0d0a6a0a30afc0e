package shadows;

import com.belrito.dns.DnsUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native DNS library behind DnsUtils: the libraries are not loaded, the
 * dnsjava option the static block sets is kept, and initialize() has nothing to set up, since
 * the lookups themselves (resolveDNSHost) are done by dnsjava in Java.
 */
@Implements(DnsUtils.class)
public class ShadowDnsUtils {

    @Implementation
    protected static void __staticInitializer__() {
        System.setProperty("dnsjava.options", "verbose=true");
    }

    @Implementation
    protected static void initialize() {
    }
}
