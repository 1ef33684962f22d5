// Stand-in for the service runtime's API: a context in which the runtime hosts utility objects.
package com.esri.arcgis.discovery.servicelib;

import java.util.Map;

public interface ServerContext {
	UtilityObject createUtilityObject(String className, Map<String, String> properties);

	void terminate();
}
