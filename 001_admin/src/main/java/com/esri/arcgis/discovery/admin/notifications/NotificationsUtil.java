package com.esri.arcgis.discovery.admin.notifications;

/**
 * Sends the site's notifications.
 */
public class NotificationsUtil {
	/**
	 * @return whether the notification was delivered
	 */
	public static boolean notify(Notifications notification, String source, String detail) {
		// Returns false when the manager is not connected.
		return NotificationManager.getInstance().publish(new ArcGISEvent(notification, source, detail));
	}
}
