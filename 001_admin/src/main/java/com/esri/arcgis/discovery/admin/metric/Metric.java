/*
 * Carries a metric's definition and converts it to and from JSON. fromJSONString requires
 * metricName and reads each query's resource URIs and metric types as parallel string arrays.
 * toJSON writes every field back under the same keys, so its output can be parsed again. The
 * aggregation interval uses -1 for "not given", and the query list starts empty rather than null.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A named metric: what statistics it reads, over what time, at what interval.
 */
public class Metric {
	public static final String METRIC_NAME = "metricName";
	public static final String SINCE = "since";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String AGGREGATION_INTERVAL = "aggregationInterval";
	public static final String METADATA = "metadata";
	public static final String QUERIES = "queries";
	public static final String RESOURCE_URIS = "resourceURIs";
	/**
	 * The key is the singular metricType, although it holds an array of types.
	 */
	public static final String METRIC_TYPES = "metricType";
	public static final String JSON = "json";

	private String metricName;
	private String since;
	private long dateFrom;
	private long dateTo;
	/**
	 * -1 means no interval was given; fromJSONString sets a value only when the key is present.
	 */
	private int aggregationInterval = -1;
	private JSONObject metadata;
	/**
	 * Starts empty, so toJSON writes an empty queries array when no queries were set or read.
	 */
	private MetricQuery[] metricQueries = new MetricQuery[0];
	private JSONObject json;

	/**
	 * Copies the array's entries as strings, keeping their order.
	 */
	private static String[] toStrings(JSONArray array) {
		String[] strings = new String[array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.getString(i);
		}
		return strings;
	}

	private static JSONArray toArray(String[] strings) {
		JSONArray array = new JSONArray();
		for (String string : strings) {
			array.put(string);
		}
		return array;
	}

	public static Metric fromJSONString(String text) {
		JSONObject json = new JSONObject(text);
		Metric metric = new Metric();
		metric.metricName = json.getString(METRIC_NAME);
		metric.since = json.optString(SINCE, null);
		metric.dateFrom = json.optLong(FROM);
		metric.dateTo = json.optLong(TO);
		// The has check keeps the -1 sentinel when the key is absent, instead of reading a value
		// that isn't there.
		metric.aggregationInterval = json.has(AGGREGATION_INTERVAL) ? json.getInt(AGGREGATION_INTERVAL) : -1;
		metric.metadata = json.optJSONObject(METADATA);
		metric.json = json.optJSONObject(JSON);
		// Without a queries array, the metric keeps its empty query list. Each query that is
		// present is read with getJSONArray for both resourceURIs and metricType.
		JSONArray queries = json.optJSONArray(QUERIES);
		if (queries != null) {
			metric.metricQueries = new MetricQuery[queries.length()];
			for (int i = 0; i < queries.length(); i++) {
				JSONObject query = queries.getJSONObject(i);
				metric.metricQueries[i] = new MetricQuery(toStrings(query.getJSONArray(RESOURCE_URIS)),
						toStrings(query.getJSONArray(METRIC_TYPES)));
			}
		}
		return metric;
	}

	/**
	 * Writes each query back as an object with resourceURIs and metricType arrays, mirroring what
	 * fromJSONString reads.
	 */
	public static JSONObject toJSON(Metric metric) {
		JSONArray queries = new JSONArray();
		for (MetricQuery query : metric.metricQueries) {
			queries.put(new JSONObject().put(RESOURCE_URIS, toArray(query.resources)).put(METRIC_TYPES,
					toArray(query.metrictypes)));
		}
		return new JSONObject().put(METRIC_NAME, metric.metricName).putOpt(SINCE, metric.since)
				.put(FROM, metric.dateFrom).put(TO, metric.dateTo).put(AGGREGATION_INTERVAL, metric.aggregationInterval)
				.putOpt(METADATA, metric.metadata).putOpt(JSON, metric.json).put(QUERIES, queries);
	}

	public String getMetricName() {
		return metricName;
	}

	public void setName(String metricName) {
		this.metricName = metricName;
	}

	public String getSince() {
		return since;
	}

	public void setSince(String since) {
		this.since = since;
	}

	public long getDateFrom() {
		return dateFrom;
	}

	public long getDateTo() {
		return dateTo;
	}

	public void setDateRange(long dateFrom, long dateTo) {
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
	}

	/**
	 * @return minutes a value of the report covers, or -1 to let the report choose
	 */
	public int getAggregationInterval() {
		return aggregationInterval;
	}

	public void setAggregationInterval(int aggregationInterval) {
		this.aggregationInterval = aggregationInterval;
	}

	public JSONObject getMetadata() {
		return metadata;
	}

	public void setMetadata(JSONObject metadata) {
		this.metadata = metadata;
	}

	public MetricQuery[] getMetricQueries() {
		return metricQueries;
	}

	public void setMetricQueries(MetricQuery[] metricQueries) {
		this.metricQueries = metricQueries;
	}

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}
}
