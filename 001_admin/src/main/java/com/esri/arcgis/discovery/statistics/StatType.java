package com.esri.arcgis.discovery.statistics;

/**
 * The kinds of statistics files, each known by its file suffix.
 */
public enum StatType {
	/**
	 * The file name is the machine name plus the suffix, for example "host1.usage".
	 */
	USAGE_STAT(".usage"), INSTANCE_STAT(".instance"), LIFECYCLE_STAT(".lifecycle");

	private final String suffix;

	StatType(String suffix) {
		this.suffix = suffix;
	}

	public String getSuffix() {
		return suffix;
	}
}
