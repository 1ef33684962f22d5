package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This machine's name, and comparisons of host names.
 */
public class AGSIPUtil {
	/**
	 * @return this machine's fully qualified name, or "localhost" if it has none
	 */
	public static String getFQLocalHost() {
		try {
			// The canonical name comes from a reverse lookup, and is the address text when the
			// lookup finds no name.
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * @return whether the two names stand for the same host
	 */
	public static boolean isHostIdentical(String first, String second) {
		if (first == null || second == null) {
			return false;
		}
		// Names that match ignoring case need no lookup.
		if (first.equalsIgnoreCase(second)) {
			return true;
		}
		try {
			// Otherwise the names match when their resolved addresses are equal; a name that does
			// not resolve never matches.
			return InetAddress.getByName(first).equals(InetAddress.getByName(second));
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * @return whether the host name resolves
	 */
	public static boolean isValidHost(String name) {
		try {
			InetAddress.getByName(name);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
