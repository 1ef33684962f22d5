package com.esri.arcgis.discovery.admin;

/**
 * Indicates an upgrade is in progress
 * 
 */
public class UpgradeInProgressException extends AdminException {
	public UpgradeInProgressException() {
		super(AgsadminLogCode.UPGRADE_IN_PROGRESS.message());
		this.setHttpErrorCode(403);
	}
}
