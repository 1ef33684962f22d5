package com.esri.arcgis.discovery.admin.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers the site's notifications to the listeners in this JVM while it is connected.
 */
public class NotificationManager {
	private static final NotificationManager instance = new NotificationManager();

	/**
	 * Copy-on-write lets subscribe and clear run during a publish, which goes through a snapshot.
	 */
	private final List<NotificationListener> listeners = new CopyOnWriteArrayList<NotificationListener>();
	/**
	 * Volatile so a change made by init or closeConnection is seen at once by publishing threads.
	 */
	private volatile boolean connected;

	private NotificationManager() {
	}

	public static NotificationManager getInstance() {
		return instance;
	}

	/**
	 * Connects: notifications are delivered from now on.
	 */
	public void init() {
		connected = true;
	}

	public void closeConnection() {
		connected = false;
	}

	public void subscribe(NotificationListener listener) {
		listeners.add(listener);
	}

	public void clearAllSubscribers() {
		listeners.clear();
	}

	/**
	 * @return whether the event was delivered, which it is only while connected
	 */
	public boolean publish(ArcGISEvent event) {
		if (!connected) {
			// Events published while disconnected are dropped, not queued.
			return false;
		}
		for (NotificationListener listener : listeners) {
			listener.listen(event);
		}
		return true;
	}
}
