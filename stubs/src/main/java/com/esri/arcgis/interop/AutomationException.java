// Stand-in for the COM interop API: the error a COM object of the service runtime raises.
package com.esri.arcgis.interop;

public class AutomationException extends Exception {
	private final String description;

	public AutomationException(String description) {
		super(description);
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
