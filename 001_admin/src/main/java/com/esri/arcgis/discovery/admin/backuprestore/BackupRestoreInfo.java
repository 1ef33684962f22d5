package com.esri.arcgis.discovery.admin.backuprestore;

/**
 * What a backup or restore of the site is doing.
 */
public class BackupRestoreInfo {
	/**
	 * Visible only within this package and false until it is set.
	 */
	static boolean earlyExit = false;
}
