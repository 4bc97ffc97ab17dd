/*
 * Takes one reading of GATT-connected devices: the total count, how many have a name that
 * Radio.clean leaves non-empty, and the highest radio.rank among those names. Unnamed devices
 * count only toward the total, and rank stays 0 when no name is counted.
 */
package dev.estero.daywatch;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import java.util.List;

/** Snapshot of connected GATT links: total count, named count and best radio rank. */
final class LinkCheck {
    final int count;
    final int named;
    final int rank;

    LinkCheck(int count, int named, int rank) {
        this.count = count; this.named = named; this.rank = rank;
    }

    static LinkCheck read(BluetoothManager bluetooth, Radio radio) {
        try {
            List<BluetoothDevice> links = bluetooth.getConnectedDevices(
                BluetoothProfile.GATT);
            int named = 0, rank = 0;
            for (BluetoothDevice link : links) {
                String name = link.getName();
                if (Radio.clean(name).isEmpty()) continue;
                named++;
                rank = Math.max(rank, radio.rank(name));
            }
            return new LinkCheck(links.size(), named, rank);
        } catch (RuntimeException ignored) {
            // Any runtime failure, such as a missing Bluetooth permission, gives count and named
            // of -1, which differs from a real empty reading of 0, 0, 0.
            return new LinkCheck(-1, -1, 0);
        }
    }
}
