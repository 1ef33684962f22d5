package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * An outside server that the site runs on its machines, such as ZooKeeper, RabbitMQ or Spark.
 */
public interface PlatformService {
	/**
	 * Takes the service's settings, as the config store keeps them.
	 */
	void initialize(JSONObject config);

	String getId();

	String getProvider();

	PlatformServiceType getType();

	boolean supportsStart();

	boolean supportsStop();

	/**
	 * start, stop and status each return the service's state as the call finds or leaves it.
	 */
	State start() throws AdminException;

	State stop() throws AdminException;

	State status() throws AdminException;

	JSONObject toJSON(Object... options);
}
