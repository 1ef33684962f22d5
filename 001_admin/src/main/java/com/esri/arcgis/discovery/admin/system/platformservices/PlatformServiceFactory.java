package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Makes the platform service that a service's settings describe, by the service's type
 * ({@code "type"}: a {@link PlatformServiceType} name); a service of another type is unknown.
 */
public class PlatformServiceFactory {
	public static final String TYPE = "type";
	private static final PlatformServiceFactory instance = new PlatformServiceFactory();

	private PlatformServiceFactory() {
	}

	public static PlatformServiceFactory getInstance() {
		return instance;
	}

	public PlatformService create(JSONObject config) {
		PlatformService service;
		// A missing type gives an empty string, which matches no name and yields the unknown
		// service.
		String type = config.optString(TYPE);
		if (PlatformServiceType.SYNCHRONIZATION_SERVICE.toString().equals(type)) {
			service = new ZooKeeper();
		} else if (PlatformServiceType.MESSAGE_BUS.toString().equals(type)) {
			service = new RabbitMQ();
		} else if (PlatformServiceType.COMPUTE_PLATFORM.toString().equals(type)) {
			service = new Spark();
		} else {
			service = new UnknownPlatformService();
		}
		// Every service, unknown ones included, is initialized with the full settings before it is
		// handed out.
		service.initialize(config);
		return service;
	}
}
