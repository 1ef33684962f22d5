package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.DotNetUserStore;

/**
 * Makes and initialises the user and role stores that the security settings name.
 */
public class IdentityStoreFactory {
	private static Object create(IdentityStoreConfig config) throws Exception {
		switch (config.getType()) {
		case ARCGIS_PORTAL:
			return new ArcGISPortalIdentityStore();
		case DOTNET:
			return new DotNetUserStore();
		default:
			// Any other type is created by class name. The class needs a no-argument constructor,
			// and lookup or construction failures propagate.
			return Class.forName(config.getClassName()).getDeclaredConstructor().newInstance();
		}
	}

	/**
	 * @return the initialised user store, or {@code null} if none is configured
	 */
	public static UserStore getUserStore(IdentityStoreConfig config) throws Exception {
		if (config == null) {
			return null;
		}
		// The cast throws if the configured class is not a UserStore.
		UserStore store = (UserStore) create(config);
		store.initialize(config.getAllProperties());
		return store;
	}

	/**
	 * @return the initialised role store, or {@code null} if none is configured or the store keeps no roles
	 */
	public static RoleStore getRoleStore(IdentityStoreConfig config) throws Exception {
		if (config == null) {
			return null;
		}
		// Each call creates a new instance, separate from the one getUserStore returns.
		Object store = create(config);
		if (!(store instanceof RoleStore)) {
			// A store that keeps no roles gives null rather than an error.
			return null;
		}
		((RoleStore) store).initialize(config.getAllProperties());
		return (RoleStore) store;
	}
}
