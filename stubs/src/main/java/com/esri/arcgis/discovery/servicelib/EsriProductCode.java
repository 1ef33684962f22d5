// Stand-in for the service runtime's API: the product a server context is made for.
package com.esri.arcgis.discovery.servicelib;

public enum EsriProductCode {
	SERVER
}
