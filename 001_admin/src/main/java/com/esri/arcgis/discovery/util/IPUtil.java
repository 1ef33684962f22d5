package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;

/**
 * Answers questions about this machine's names, addresses and ports.
 */
public class IPUtil {
	/**
	 * @return whether the name stands for this machine
	 */
	public static boolean isLocalHost(String name) {
		try {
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
}
