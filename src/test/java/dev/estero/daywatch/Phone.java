/*
 * The phone around the app on these machines, set up before the app runs as the phone's platform
 * would have it: the AndroidKeyStore provider (the stand-in in stubs/keystore) and Tailscale as
 * an active VPN network whose one overlay address comes from the setting stag.tailscale. The run
 * that serves the dashboard executes inside a network namespace whose loopback carries that
 * address (stubs/tailscale.sh), so Gate binds there and nothing leaves the machine.
 */
package dev.estero.daywatch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;

final class Phone {
    static final String OVERLAY = System.getProperty("stag.tailscale", "100.100.7.7");

    private Phone() {}

    static void boot() throws Exception {
        keystore.AndroidKeyStore.register();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The shadow's active network is the one whose id matches the active info's type.
        Network vpn = ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).addNetwork(vpn, info);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(vpn, caps);
        LinkProperties links = new LinkProperties();
        links.addLinkAddress(new LinkAddress(InetAddress.getByName(OVERLAY), 32));
        shadowOf(connectivity).setLinkProperties(vpn, links);
    }
}
