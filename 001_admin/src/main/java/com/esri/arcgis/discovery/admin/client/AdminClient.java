package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls the admin of one machine of the site, at its admin URL, with a token.
 */
public class AdminClient {
	private static final String TOKEN = "token";
	private static final String FORMAT = "f";
	private static final String JSON = "json";

	private final String adminUrl;
	private final String token;

	public AdminClient(String adminUrl, String token) {
		this.adminUrl = adminUrl;
		this.token = token;
	}

	/**
	 * Posts the parameters to an operation of the machine's admin.
	 *
	 * @return the machine's answer
	 * @throws AdminClientException if the machine cannot be reached or answers with an error
	 */
	private JSONObject call(String operation, Map<String, String> parameters) throws AdminClientException {
		// Each operation starts with a slash, so an admin URL that ends in one produces a double
		// slash.
		String url = adminUrl + operation;
		// Copied so the caller's map is left unchanged. The token and the format then replace any
		// caller values of the same names.
		Map<String, String> props = new HashMap<String, String>(parameters);
		props.put(TOKEN, token);
		props.put(FORMAT, JSON);
		try {
			JSONObject answer = HttpUtil.postPropsToURL(url, props, null, null);
			HttpUtil.assertResponseSuccess(answer, url);
			return answer;
		} catch (Exception e) {
			throw new AdminClientException(url, e);
		}
	}

	/**
	 * Has the machine take the statistics settings.
	 */
	public void updateStatsLocal(StatConfig statConfig) throws AdminClientException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("statisticsDir", statConfig.getStatisticsDir());
		// Sent as decimal text.
		params.put("samplingInterval", String.valueOf(statConfig.getSamplingInterval()));
		call("/system/statistics/updateLocal", params);
	}

	/**
	 * Has the machine's service runtime run the services.
	 */
	public void deployServicesLocal(List<FQServiceName> services) throws AdminClientException {
		JSONArray names = new JSONArray();
		for (FQServiceName service : services) {
			names.put(FQServiceName.toJSON(service));
		}
		Map<String, String> params = new HashMap<String, String>();
		// Sent as the text of one JSON array in a single form field.
		params.put("services", names.toString());
		call("/services/deployLocal", params);
	}

	/**
	 * Has the machine install the libraries of the relational data store type.
	 */
	public void registerRelationalDatastoreTypeLocal(String typeId) throws AdminClientException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", typeId);
		call("/data/relationalDatastoreTypes/registerLocal", params);
	}

	/**
	 * Has the machine remove the libraries of the relational data store type.
	 */
	public void unregisterRelationalDatastoreTypeLocal(String typeId) throws AdminClientException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", typeId);
		call("/data/relationalDatastoreTypes/unregisterLocal", params);
	}

	private State platformServiceCall(String serviceId, String operation, Map<String, String> params)
			throws AdminClientException {
		// Writes into the caller's map. Each public caller passes a new map.
		params.put("id", serviceId);
		// The reply's state must match a State name exactly. Otherwise valueOf throws
		// IllegalArgumentException, and that exception is not wrapped as AdminClientException.
		return State.valueOf(call("/system/platformservices/" + operation, params).getString("state"));
	}

	/**
	 * @return the state of the platform service on the machine
	 */
	public State getPlatformServiceStatusLocal(String serviceId) throws AdminClientException {
		return platformServiceCall(serviceId, "statusLocal", new HashMap<String, String>());
	}

	public State startPlatformServiceLocal(String serviceId, boolean force) throws AdminClientException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("force", String.valueOf(force));
		return platformServiceCall(serviceId, "startLocal", params);
	}

	public State stopPlatformServiceLocal(String serviceId) throws AdminClientException {
		return platformServiceCall(serviceId, "stopLocal", new HashMap<String, String>());
	}

	/**
	 * Has the machine drop the platform service's local state.
	 */
	public void resetPlatformServiceLocal(String serviceId) throws AdminClientException {
		// Unlike the other platform service calls, no state is read from the reply.
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", serviceId);
		call("/system/platformservices/resetLocal", params);
	}
}
