// Stand-in for the service runtime's API: how a server context is isolated.
package com.esri.arcgis.discovery.servicelib;

public enum ServerContextType {
	HIGH_ISOLATION
}
