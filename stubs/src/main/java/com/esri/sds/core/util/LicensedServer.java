// Stand-in for the spatial data store's API: the licensed server record. No licence is had here.
package com.esri.sds.core.util;

public class LicensedServer {
	public enum EsriServerLicenseEdition {
	}
}
