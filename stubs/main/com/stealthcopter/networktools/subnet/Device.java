/*
 * Stand-in of com.stealthcopter.networktools (no registry reachable here serves it), written
 * from PcmikeActivity's calls: a device found on the local subnet.
 */
package com.stealthcopter.networktools.subnet;

import java.net.InetAddress;

public class Device {
	public String ip;

	public Device(InetAddress address) {
		ip = address.getHostAddress();
	}
}
