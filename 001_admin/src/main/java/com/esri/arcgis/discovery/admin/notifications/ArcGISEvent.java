/*
 * Pairs a notification kind with a source and detail, and renders them as JSON for listeners.
 */
package com.esri.arcgis.discovery.admin.notifications;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A notification, with what it is about and its detail.
 */
public class ArcGISEvent {
	private final Notifications notification;
	private final String source;
	private final String detail;

	public ArcGISEvent(Notifications notification, String source, String detail) {
		this.notification = notification;
		this.source = source;
		this.detail = detail;
	}

	public Notifications getNotifications() {
		return notification;
	}

	/**
	 * notification must not be null, since toString is called on it.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("notification", notification.toString()).putOpt("source", source)
				.putOpt("detail", detail);
	}
}
