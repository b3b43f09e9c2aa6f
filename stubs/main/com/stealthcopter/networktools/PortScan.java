/*
 * Stand-in of com.stealthcopter.networktools (no registry reachable here serves it), written
 * from PcmikeActivity's calls: finds the open TCP ports of one address by plain connects.
 */
package com.stealthcopter.networktools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class PortScan {
	private static final int TIMEOUT_MS = 500;
	private final InetAddress address;
	private final ArrayList<Integer> ports = new ArrayList<>();

	private PortScan(InetAddress address) {
		this.address = address;
	}

	public static PortScan onAddress(String address) throws UnknownHostException {
		return new PortScan(InetAddress.getByName(address));
	}

	/** TCP connects are the only method here. */
	public PortScan setMethodTCP() {
		return this;
	}

	/** A port ("49375") or a range of ports ("49375-49380"). */
	public PortScan setPorts(String range) {
		String[] ends = range.trim().split("-");
		int last = Integer.parseInt(ends[ends.length - 1].trim());
		for (int port = Integer.parseInt(ends[0].trim()); port <= last; port++)
			ports.add(port);
		return this;
	}

	public ArrayList<Integer> doScan() {
		ArrayList<Integer> open = new ArrayList<>();
		for (int port : ports) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
				open.add(port);
			} catch (IOException e) {
				// closed or filtered
			}
		}
		return open;
	}
}
