package com.esri.arcgis.discovery.util;

/**
 * Looks through the causes of an exception.
 */
public class ExceptionUtil {
	/**
	 * @return whether the exception or one of its causes is of the type
	 */
	public static boolean contains(Throwable t, Class<?> type) {
		// The exception itself is checked first. A null exception gives false.
		for (Throwable cause = t; cause != null; cause = cause.getCause()) {
			if (type.isInstance(cause)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the exception's cause of the type, or {@code null} if it has none
	 */
	public static Throwable getContained(Exception e, Class<?> type) {
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (type.isInstance(cause)) {
				return cause;
			}
		}
		return null;
	}

	/**
	 * @return the innermost cause of the exception
	 */
	public static Throwable getActualCause(Exception e) {
		Throwable cause = e;
		// An exception with no cause is its own innermost cause.
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause;
	}

	public static boolean isInterruptedException(Exception e) {
		return contains(e, InterruptedException.class);
	}

	/**
	 * @return the interruption among the exception's causes, or a new one naming the exception
	 */
	public static InterruptedException getInterruptedException(Exception e) {
		Throwable contained = getContained(e, InterruptedException.class);
		// The new exception carries only the message, not the original exception as its cause.
		return contained != null ? (InterruptedException) contained : new InterruptedException(e.getMessage());
	}
}
