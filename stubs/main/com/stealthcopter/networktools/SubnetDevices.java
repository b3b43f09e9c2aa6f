/*
 * Stand-in of com.stealthcopter.networktools (no registry reachable here serves it), written
 * from PcmikeActivity's calls: finds the reachable addresses of the local IPv4 /24. The local
 * address is the system property "networktools.localAddress" when set (the tests set
 * 127.0.0.1), else this machine's first non-loopback IPv4 address.
 */
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.subnet.Device;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SubnetDevices {
	private static final int TIMEOUT_MS = 500;

	public interface OnSubnetDeviceFound {
		void onDeviceFound(Device device);

		void onFinished(ArrayList<Device> devicesFound);
	}

	private final String prefix;
	private volatile boolean cancelled;
	private final ExecutorService executor = Executors.newFixedThreadPool(32);

	private SubnetDevices(String localAddress) {
		prefix = localAddress.substring(0, localAddress.lastIndexOf('.') + 1);
	}

	public static SubnetDevices fromLocalAddress() {
		String local = System.getProperty("networktools.localAddress");
		return new SubnetDevices(local != null ? local : interfaceAddress());
	}

	private static String interfaceAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (a instanceof Inet4Address && !a.isLoopbackAddress())
						return a.getHostAddress();
		} catch (SocketException e) {
			// no interfaces to read: loopback below
		}
		return "127.0.0.1";
	}

	private static int lastOctet(Device d) {
		return Integer.parseInt(d.ip.substring(d.ip.lastIndexOf('.') + 1));
	}

	/** Checks every address of the /24 in the background, then reports them in address order. */
	public SubnetDevices findDevices(final OnSubnetDeviceFound listener) {
		final ArrayList<Device> found = new ArrayList<>();
		for (int i = 1; i < 255; i++) {
			final String ip = prefix + i;
			executor.execute(() -> {
				try {
					InetAddress address = InetAddress.getByName(ip);
					if (!cancelled && address.isReachable(TIMEOUT_MS)) {
						Device device = new Device(address);
						synchronized (found) {
							found.add(device);
						}
						listener.onDeviceFound(device);
					}
				} catch (Exception e) {
					// not reachable
				}
			});
		}
		executor.shutdown();
		new Thread(() -> {
			try {
				executor.awaitTermination(5, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				return;
			}
			if (!cancelled) {
				found.sort(Comparator.comparingInt(SubnetDevices::lastOctet));
				listener.onFinished(found);
			}
		}).start();
		return this;
	}

	public void cancel() {
		cancelled = true;
		executor.shutdownNow();
	}
}
