/*
 * Reports the device's VPN overlay address and loads the bundled web assets for the Gate side of
 * the app. current() asks the ConnectivityManager for the active network and returns an address
 * only when that network is a VPN and exactly one distinct overlay address is on it. page() and
 * files() both read assets through asset(), which copies a whole asset stream into memory. page()
 * decodes index.html as UTF-8, and files() returns raw bytes for every path listed in Gate.FILES.
 */
package dev.estero.daywatch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class AndroidVpn implements Gate.Vpn {
    private final ConnectivityManager cm;
    AndroidVpn(Context context) {
        cm = context.getSystemService(ConnectivityManager.class);
    }
    // The single overlay address of the active VPN network, or null if there is none or more than one.
    public InetAddress current() {
        Network net = cm.getActiveNetwork();
        if (net == null) {
            return null;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return null;
        }
        LinkProperties links = cm.getLinkProperties(net);
        if (links == null) {
            return null;
        }
        InetAddress found = null;
        for (LinkAddress link : links.getLinkAddresses()) {
            InetAddress address = link.getAddress();
            if (!Gate.overlay(address)) {
                continue;
            }
            // The same address listed twice is tolerated, and only a second, different overlay
            // address makes the result ambiguous.
            if (found != null && !found.equals(address)) {
                return null;
            }
            found = address;
        }
        return found;
    }
    static String page(Context context) throws IOException {
        return new String(asset(context, "index.html"), StandardCharsets.UTF_8);
    }
    static Map<String, byte[]> files(Context context) throws IOException {
        Map<String, byte[]> result = new HashMap<>();
        // Each missing or unreadable path throws out of the loop, so the caller gets either every
        // listed file or an IOException, never a partial map.
        for (String path : Gate.FILES) {
            result.put(path, asset(context, path));
        }
        return result;
    }
    private static byte[] asset(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1, so assets of any size are copied
            // whole.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
