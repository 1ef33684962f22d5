package com.esri.arcgis.discovery.admin.system;

/**
 * The asynchronous job was asked to stop.
 */
public class AsyncJobCancelledException extends Exception {
	/**
	 * Carries no message; the exception's type alone tells the caller that the job stopped on
	 * request.
	 */
	public AsyncJobCancelledException() {
	}
}
