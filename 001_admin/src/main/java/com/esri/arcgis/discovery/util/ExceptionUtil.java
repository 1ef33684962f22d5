package com.esri.arcgis.discovery.util;

/**
 * Looks through the causes of an exception.
 */
public class ExceptionUtil {
	/**
	 * @return whether the exception or one of its causes is of the type
	 */
	public static boolean contains(Throwable t, Class<?> type) {
		for (Throwable cause = t; cause != null; cause = cause.getCause()) {
			if (type.isInstance(cause)) {
				return true;
			}
		}
		return false;
	}
}
