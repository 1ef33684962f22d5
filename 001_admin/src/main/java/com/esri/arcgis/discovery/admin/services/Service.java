package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

import java.util.Iterator;
import java.util.List;

/**
 * A service of the site: its type, and its JSON properties, which the config store keeps.
 */
public class Service {
	public static final String SERVICE_NAME = "serviceName";
	public static final String TYPE = "type";
	public static final String DESCRIPTION = "description";
	public static final String CLUSTER_NAME = "clusterName";
	public static final String PROVIDER = "provider";
	public static final String CONFIGURED_STATE = "configuredState";
	public static final String MIN_INSTANCES_PER_NODE = "minInstancesPerNode";
	public static final String MAX_INSTANCES_PER_NODE = "maxInstancesPerNode";
	public static final String MAX_WAIT_TIME = "maxWaitTime";
	public static final String MAX_STARTUP_TIME = "maxStartupTime";
	public static final String MAX_IDLE_TIME = "maxIdleTime";
	public static final String MAX_USAGE_TIME = "maxUsageTime";
	public static final String MANAGED_SERVICES = "managedServices";
	/** The provider of the services that run in the newer service runtime. */
	public static final String RUNTIME11_PROVIDER = "Runtime11";

	private final ServiceTypeInfo typeInfo;
	private JSONObject properties = new JSONObject();
	private String oldName;
	private String itemInfoDescription;
	private String itemInfoSummary;
	private List<String> itemInfoTags;
	private String itemInfoAccessInformation;
	private String itemInfoThumbnailFile;

	/**
	 * The type is written into the JSON properties at once. getType, though, always reads
	 * typeInfo, so replacing the properties cannot change it.
	 */
	public Service(ServiceTypeInfo typeInfo) {
		this.typeInfo = typeInfo;
		properties.put(TYPE, typeInfo.getName());
	}

	/**
	 * @return whether the provider runs its services in the newer service runtime
	 */
	public static boolean isRuntime11(String provider) {
		// The case is ignored, and a null provider gives false.
		return RUNTIME11_PROVIDER.equalsIgnoreCase(provider);
	}

	public String getName() {
		return properties.optString(SERVICE_NAME, null);
	}

	public String getType() {
		return typeInfo.getName();
	}

	public JSONObject getJsonProperties() {
		return properties;
	}

	/**
	 * This replaces the whole object, so anything not in the new one is gone, the type entry
	 * included.
	 */
	public void setJSONProperties(JSONObject properties) {
		this.properties = properties;
	}

	/**
	 * Takes the properties of the other service that this one lacks.
	 */
	public void mergeServiceProperties(Service other) {
		for (Iterator<?> keys = other.properties.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			if (!properties.has(key)) {
				properties.put(key, other.properties.get(key));
			}
		}
	}

	public String getDescription() {
		return properties.optString(DESCRIPTION, null);
	}

	public void setDescription(String description) {
		properties.putOpt(DESCRIPTION, description);
	}

	public String getClusterName() {
		return properties.optString(CLUSTER_NAME, null);
	}

	public void setClusterName(String clusterName) {
		properties.putOpt(CLUSTER_NAME, clusterName);
	}

	public String getProvider() {
		return properties.optString(PROVIDER, null);
	}

	/**
	 * An unset state reads as STOPPED. A stored value that is no State name makes valueOf throw
	 * IllegalArgumentException.
	 */
	public State getConfiguredState() {
		return State.valueOf(properties.optString(CONFIGURED_STATE, State.STOPPED.toString()));
	}

	public void setConfiguredState(State state) {
		properties.put(CONFIGURED_STATE, state.toString());
	}

	public int getMinInstancesPerNode() {
		return properties.optInt(MIN_INSTANCES_PER_NODE);
	}

	public void setMinInstancesPerNode(int count) {
		properties.put(MIN_INSTANCES_PER_NODE, count);
	}

	public int getMaxInstancesPerNode() {
		return properties.optInt(MAX_INSTANCES_PER_NODE);
	}

	public void setMaxInstancesPerNode(int count) {
		properties.put(MAX_INSTANCES_PER_NODE, count);
	}

	public int getMaxWaitTime() {
		return properties.optInt(MAX_WAIT_TIME);
	}

	public void setMaxWaitTime(int seconds) {
		properties.put(MAX_WAIT_TIME, seconds);
	}

	public int getMaxStartupTime() {
		return properties.optInt(MAX_STARTUP_TIME);
	}

	public int getMaxIdleTime() {
		return properties.optInt(MAX_IDLE_TIME);
	}

	public void setMaxIdleTime(int seconds) {
		properties.put(MAX_IDLE_TIME, seconds);
	}

	public int getMaxUsageTime() {
		return properties.optInt(MAX_USAGE_TIME);
	}

	public void setMaxUsageTime(int seconds) {
		properties.put(MAX_USAGE_TIME, seconds);
	}

	/**
	 * @return whether the service runs other services of its own
	 */
	public boolean isManagedServiceAvailable() {
		// A managed-services list that is present but empty counts as none.
		JSONArray managed = getManagedServices();
		return managed != null && managed.length() > 0;
	}

	/**
	 * @return the names of the services this one runs, or {@code null} if none
	 */
	public JSONArray getManagedServices() {
		return properties.optJSONArray(MANAGED_SERVICES);
	}

	/**
	 * Records the name the service had before a rename.
	 */
	public void setOldName(String oldName) {
		this.oldName = oldName;
	}

	/**
	 * @return the service's portal properties, or {@code null} if it has none
	 */
	public PortalProperties getPortalProperties() {
		// The returned object is parsed from text, so changes to it do not reach this service's
		// properties.
		JSONObject portal = properties.optJSONObject(PortalProperties.PORTAL_PROPERTIES);
		return portal == null ? null : new PortalProperties(portal.toString());
	}

	/**
	 * @return the id of the portal item the service is shared as, or {@code null} if it has none
	 */
	public String getPortalItemId() {
		PortalProperties portal = getPortalProperties();
		return portal == null ? null : portal.getFirstItemId();
	}

	public String getItemInfoDescription() {
		return itemInfoDescription;
	}

	public void setItemInfoDescription(String description) {
		this.itemInfoDescription = description;
	}

	public String getItemInfoSummary() {
		return itemInfoSummary;
	}

	public void setItemInfoSummary(String summary) {
		this.itemInfoSummary = summary;
	}

	public List<String> getItemInfoTags() {
		return itemInfoTags;
	}

	public void setItemInfoTags(List<String> tags) {
		this.itemInfoTags = tags;
	}

	public void setItemInfoAccessInformation(String accessInformation) {
		this.itemInfoAccessInformation = accessInformation;
	}

	public String getItemInfoThumbnailFile() {
		return itemInfoThumbnailFile;
	}

	public void setItemInfoThumbnailFile(String thumbnailFile) {
		this.itemInfoThumbnailFile = thumbnailFile;
	}
}
