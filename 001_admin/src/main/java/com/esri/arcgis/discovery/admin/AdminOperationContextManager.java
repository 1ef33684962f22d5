/*
 * Gives each thread its own AdminOperationContext; getContext returns null on a thread until
 * attach has been called on it.
 */
package com.esri.arcgis.discovery.admin;

/**
 * Holds the admin request context of each thread.
 */
public class AdminOperationContextManager {
	private static final ThreadLocal<AdminOperationContext> contexts = new ThreadLocal<AdminOperationContext>();

	public static AdminOperationContext getContext() {
		return contexts.get();
	}

	public static void attachCurrentThreadToContext(AdminOperationContext context) {
		contexts.set(context);
	}

	public static void detachCurrentThreadFromContext() {
		// Removes the entry rather than setting null, so a reused thread starts with no context.
		contexts.remove();
	}
}
