package com.esri.arcgis.discovery.util;

/**
 * Checks the arguments a method is given.
 */
public class Args {
	/**
	 * @throws IllegalArgumentException if any of the arguments is {@code null}
	 */
	public static void checkForNull(Object... args) {
		// Rejects a null array itself, as in checkForNull((Object[]) null).
		if (args == null) {
			throw new IllegalArgumentException("argument is null");
		}
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				// Counting starts at 0, so a null second argument reports "argument 1 is null".
				throw new IllegalArgumentException("argument " + i + " is null");
			}
		}
	}
}
