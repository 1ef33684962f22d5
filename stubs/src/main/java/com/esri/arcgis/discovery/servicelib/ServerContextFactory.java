// Stand-in for the service runtime's API: makes server contexts in this JVM and keeps the live ones by name.
package com.esri.arcgis.discovery.servicelib;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServerContextFactory {
	private static final Set<String> liveContexts = ConcurrentHashMap.newKeySet();

	public static ServerContext createContext(ServerContextType type, int count, EsriProductCode product,
			String name, Object options) {
		liveContexts.add(name);
		return new ServerContext() {
			public UtilityObject createUtilityObject(String className, Map<String, String> properties) {
				return new UtilityObject(className);
			}

			public void terminate() {
				liveContexts.remove(name);
			}
		};
	}

	public static void terminateContext(String name) {
		liveContexts.remove(name);
	}

	public static boolean isContextAlive(String name) {
		return liveContexts.contains(name);
	}
}
