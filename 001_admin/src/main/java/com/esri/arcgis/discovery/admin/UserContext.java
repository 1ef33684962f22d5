/*
 * Keeps one user name per thread. Child threads inherit the parent's value at creation, and
 * threads that never set it see an empty string.
 */
package com.esri.arcgis.discovery.admin;

public class UserContext {
	private static ThreadLocal<String> userName =
			new InheritableThreadLocal<String>() {
		@Override protected String initialValue() {
			return "";
		}
	};
	
	public static void setUserName(String userContext) {
		userName.set(userContext);
	}
	
	public static String getUserName() {
		return userName.get();
	}
}
