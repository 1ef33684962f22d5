package com.esri.arcgis.discovery.admin;

/**
 * Indicates that an upgrade is required
 * 
 */
public class UpgradeRequiredException extends AdminException {
	public UpgradeRequiredException() {
		super(AgsadminLogCode.UPGRADE_REQUIRED.message());
		this.setHttpErrorCode(404);
	}
}
