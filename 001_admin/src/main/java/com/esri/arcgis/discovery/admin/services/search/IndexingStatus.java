/*
 * Wraps a map of status property names to values and turns it into a flat JSON object with one key
 * per entry. It also holds the status file name, the element names and an XPath expression that
 * selects the text of data source Path elements.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Map;

public class IndexingStatus {

	public final static String					INDEXING_STATUS_FILE		= "IndexingStatus.xml";

	public final static String					INDEXING_STATUS				= "IndexingStatus";
	public static final String					INDEXING_STATUS_STARTTIME	= "StartTime";

	public  final static String xpathDataSourceSearchStr = "//DataSourceConfiguration/Path/text()";

	/**
	 * Stored by reference from the constructor and returned as is by getProperties.
	 */
	private Map<String, String>	properties;

	public IndexingStatus(Map<String, String> properties) {
		this.properties = properties;
	}

	/**
	 * A null or empty map gives an empty object; otherwise entries are copied in the map's
	 * iteration order. If DataSources.toggleState is true, only the first entry is copied. A
	 * JSONException is rethrown as an AdminException with its message.
	 */
	public static JSONObject toJSON(IndexingStatus s) throws AdminException {
		boolean toggleState = DataSources.toggleState;
		JSONObject obj = new JSONObject();

		try {

			if (s.properties == null || s.properties.size() == 0)
				return obj;

			for (String key : s.properties.keySet()) {
				obj.put(key, s.properties.get(key));
				if (toggleState) break;
			}

			return obj;

		} catch (JSONException e) {
			throw new AdminException(e.getMessage());
		}
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}

}
