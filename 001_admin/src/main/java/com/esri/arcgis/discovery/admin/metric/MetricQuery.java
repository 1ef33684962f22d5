package com.esri.arcgis.discovery.admin.metric;

/**
 * What a metric reads: the metric types of some resources.
 */
public class MetricQuery {
	public String[] resources;
	public String[] metrictypes;

	/**
	 * The arrays are kept as given, and the fields are public.
	 */
	public MetricQuery(String[] resources, String[] metrictypes) {
		this.resources = resources;
		this.metrictypes = metrictypes;
	}
}
