// Stand-in for the service runtime's API: makes server contexts in this JVM.
package com.esri.arcgis.discovery.servicelib;

import java.util.Map;

public class ServerContextFactory {
	public static ServerContext createContext(ServerContextType type, int count, EsriProductCode product,
			String name, Object options) {
		return new ServerContext() {
			public UtilityObject createUtilityObject(String className, Map<String, String> properties) {
				return new UtilityObject(className);
			}

			public void terminate() {
			}
		};
	}
}
