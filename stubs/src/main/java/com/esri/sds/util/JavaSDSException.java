// Stand-in for the spatial data store's API: the error its calls raise.
package com.esri.sds.util;

public class JavaSDSException extends Exception {
	public JavaSDSException(String message) {
		super(message);
	}
}
