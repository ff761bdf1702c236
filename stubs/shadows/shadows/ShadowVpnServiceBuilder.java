// Stand-in for Android's VpnService.Builder where Robolectric cannot run it: numeric addresses, app checks and establish().
package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The String forms parse as InetAddress.parseNumericAddress does (a JVM lacks it) and hand on to
 * the InetAddress forms, which check, keep and reject as on Android. establish() answers null
 * while the app is not prepared, and gives a file under the cache folder as the TUN.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    // Android's asks the package service about the app and drops the answer; Robolectric has none.
    @Implementation
    protected void verifyApp(String packageName) {
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnService service = ReflectionHelpers.getField(builder, "this$0");
        if (VpnService.prepare(service) != null) return null;
        if (((List<?>) ReflectionHelpers.getField(builder, "mAddresses")).isEmpty()) {
            throw new IllegalArgumentException("At least one address must be specified");
        }
        return ParcelFileDescriptor.open(new File(service.getCacheDir(), "tun"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    private static InetAddress numeric(String address) {
        try {
            if (address.matches(OCTET + "(\\." + OCTET + "){3}") || address.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
                return InetAddress.getByName(address);
            }
        } catch (IOException e) {
            // not a literal either
        }
        throw new IllegalArgumentException("Not a numeric address: " + address);
    }
}
