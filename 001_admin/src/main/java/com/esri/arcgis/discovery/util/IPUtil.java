package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers questions about this machine's names, addresses and ports.
 */
public class IPUtil {
	/**
	 * @return whether the name stands for this machine
	 */
	public static boolean isLocalHost(String name) {
		try {
			// A literal address needs no lookup. Loopback and wildcard addresses count as local,
			// and so does any address of a local interface.
			InetAddress address = InetAddress.getByName(name);
			return address.isLoopbackAddress() || address.isAnyLocalAddress()
					|| NetworkInterface.getByInetAddress(address) != null;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return this machine's operating system and processor, such as "Linux amd64"
	 */
	public static String getPlatformString() {
		return System.getProperty("os.name") + " " + System.getProperty("os.arch");
	}

	/**
	 * @return whether a server could listen on the port now
	 */
	public static boolean isPortAvailable(int port) {
		// The socket is bound and closed at once, so the port may be taken again right after. Port
		// 0 always passes, since the system picks a free port.
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return whether the host name has no domain part
	 */
	public static boolean isShortName(String name) {
		return name.indexOf('.') < 0;
	}

	public static String getFQLocalHost() {
		return AGSIPUtil.getFQLocalHost();
	}

	/**
	 * @return the addresses of this machine's network interfaces
	 */
	public static List<String> getAllIPsForLocalHost() throws SocketException {
		List<String> addresses = new ArrayList<String>();
		// Every interface is included, loopback too. Scoped IPv6 addresses carry their zone, e.g.
		// "fe80::1%eth0".
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(nic.getInetAddresses())) {
				addresses.add(address.getHostAddress());
			}
		}
		return addresses;
	}

	/**
	 * @return the names of this machine's network interfaces' addresses
	 */
	public static List<String> getAllNamesForLocalHost() throws SocketException {
		List<String> names = new ArrayList<String>();
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(nic.getInetAddresses())) {
				// There is one reverse lookup per address. Where no name is found, the address
				// text is added.
				names.add(address.getCanonicalHostName());
			}
		}
		return names;
	}

	/**
	 * @return whether the name is this machine's, as its own name or one its addresses answer to
	 */
	public static boolean isValidNameForLocalHost(String name) throws SocketException {
		// The cheaper checks come first. This list comparison is case-sensitive, unlike the first
		// check.
		return name.equalsIgnoreCase(getFQLocalHost()) || getAllNamesForLocalHost().contains(name)
				|| isLocalHost(name);
	}
}
