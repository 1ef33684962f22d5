package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * The admin's log messages.
 */
public enum AgsadminLogCode implements LogCode {
	UPGRADE_IN_PROGRESS("An upgrade is in progress."),
	UPGRADE_REQUIRED("An upgrade is required."),
	JSON_OBJ_MISSING_ATTR("The JSON object is missing an attribute."),
	IMPORT_SITE_DATA_STORE_VALIDATION_FAILED("Validation of the data store failed while importing the site."),
	IMPORT_SITE_DATA_ITEM_VALIDATION_MSG("Validation message for the data item while importing the site."),
	IMPORT_SITE_DATA_ITEM_VALDIATION_SUCCEEDED("Validation of the data item succeeded while importing the site.");

	private final String message;

	AgsadminLogCode(String message) {
		this.message = message;
	}

	public String message() {
		return message;
	}

	/**
	 * @return this message with the given details appended
	 */
	public LogCode params(Object... details) {
		StringBuilder text = new StringBuilder(message);
		for (Object detail : details) {
			text.append(' ').append(detail);
		}
		final String result = text.toString();
		return () -> result;
	}
}
