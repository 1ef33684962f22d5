package com.esri.arcgis.discovery.admin.notifications;

/**
 * Is told of the site's notifications.
 */
public interface NotificationListener {
	/**
	 * An exception thrown here stops delivery to the remaining listeners and reaches the
	 * publisher.
	 */
	void listen(ArcGISEvent event);
}
