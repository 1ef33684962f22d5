package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

/**
 * The site's services, as its config store holds them.
 */
public class ServiceManager {
	/** Request variable: the token of the portal user asking for a service. */
	public static final String TOKEN = "token";
	/** Request variable: the referer the token was issued for. */
	public static final String REFERER = "referer";

	private final ConfigStore store;

	public ServiceManager(ConfigStore store) {
		this.store = store;
	}

	/**
	 * @return the service, or {@code null} if the site has no such service
	 */
	public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
		return store.getService(folderName, serviceName, serviceType);
	}

	/**
	 * @return the service if the portal user whose token the request variables hold may open it
	 *         with the privilege, {@code null} otherwise
	 */
	public Service getServiceInFederatedMode(String folderName, String serviceName, String serviceType,
			Privilege privilege, Map<String, String> requestVariables, boolean ignored) throws AdminException {
		Service service = getService(folderName, serviceName, serviceType);
		if (service == null || service.getPortalItemId() == null) {
			return service;
		}
		try {
			IdentityStoreConfig portalConfig = store.getSecurityConfig().getUserStoreConfig();
			ArcGISPortal portal = ArcGISPortal.getArcGISPortal(portalConfig.getAllProperties());
			return isSourceRelationalCatalogAccesible(service, portal, requestVariables.get(TOKEN),
					requestVariables.get(REFERER)) ? service : null;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * @return whether the portal lets the token's user open the portal item of the service's source
	 */
	public boolean isSourceRelationalCatalogAccesible(Service service, ArcGISPortal portal, String token,
			String referer) throws AdminException {
		String itemId = service.getPortalItemId();
		return itemId == null || portal.isItemAccessible(itemId, token, referer);
	}
}
