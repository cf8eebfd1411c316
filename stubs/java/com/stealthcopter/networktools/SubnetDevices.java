/* Stand-in for com.stealthcopter.networktools (served by no registry here): what this project calls. */
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.subnet.Device;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

public class SubnetDevices {
    public interface OnSubnetDeviceFound {
        void onDeviceFound(Device device);

        void onFinished(ArrayList<Device> devicesFound);
    }

    private final List<InetAddress> addresses = new ArrayList<>();

    /** The other hosts of the subnet of the first non-loopback IPv4 address. */
    public static SubnetDevices fromLocalAddress() {
        SubnetDevices devices = new SubnetDevices();
        try {
            InterfaceAddress local = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                    .flatMap(nif -> nif.getInterfaceAddresses().stream())
                    .filter(address -> address.getAddress() instanceof Inet4Address && !address.getAddress().isLoopbackAddress())
                    .findFirst().orElseThrow(() -> new IOException("no IPv4 network"));
            int own = ByteBuffer.wrap(local.getAddress().getAddress()).getInt();
            int hostBits = 32 - local.getNetworkPrefixLength();
            int network = own & (int) (-1L << hostBits);
            for (int host = 1; host < (1L << hostBits) - 1; host++) {
                if (network + host != own) {
                    devices.addresses.add(InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(network + host).array()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return devices;
    }

    /** Probes each host in the background, reporting those that answer, then all. */
    public void findDevices(OnSubnetDeviceFound listener) {
        new Thread(() -> {
            ArrayList<Device> found = new ArrayList<>();
            new ForkJoinPool(32).submit(() -> addresses.parallelStream().forEach(address -> {
                try {
                    if (address.isReachable(2500)) {
                        // Devices carry only an ip here and mac stays null, whereas the library
                        // fills mac from the ARP table when the address is there.
                        Device device = new Device(address.getHostAddress());
                        synchronized (found) {
                            found.add(device);
                            listener.onDeviceFound(device);
                        }
                    }
                } catch (IOException e) {
                    // not reachable
                }
            })).join();
            listener.onFinished(found);
        }).start();
    }
}
