/*
 * Checks which service management provider ServiceManagementProviderFactory picks for a service,
 * and that ServiceManager creates, edits and deletes services through it. The service helper
 * builds a service from a name, a type and an optional provider, and the site is opened once in a
 * temporary server home.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.sds.SDSServiceProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.insights.WorkspaceServiceProvider;
import java.util.Collections;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceProvidersTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void openSite() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		ConfigStoreFactory.getDefaultConnection(true);
		SiteManager.getInstance().reinitialize();
	}

	private static Service service(String name, String type, String provider) {
		Service service = new Service(new ServiceTypeInfo(type));
		service.getJsonProperties().put(Service.SERVICE_NAME, name).putOpt(Service.PROVIDER, provider);
		return service;
	}

	@Test
	public void providerIsChosenByBlankKeys() throws Exception {
		ServiceManagementProviderFactory factory = ServiceManagementProviderFactory.getInstance();
		// A MapServer service without a provider gets no provider, any provider sends it to
		// StoreService, and a blank type sends it to WorkspaceServiceProvider.
		assertNull(factory.getServiceManagementProviderOpt(service("a", "MapServer", null)));
		assertTrue(factory.getServiceManagementProviderOpt(service("a", "MapServer", "x")) instanceof StoreService);
		assertTrue(factory.getServiceManagementProviderOpt(service("a", "", null)) instanceof WorkspaceServiceProvider);
		// A blank key returns the SDSServiceProvider singleton itself.
		assertSame(SDSServiceProvider.getInstance(), factory.getServiceManagementProvider(""));
		// ServiceProviderImpl's key is as blank as the spatial data store's, which is tested first
		assertTrue(factory.getServiceManagementProvider("ads") instanceof StoreService);
	}

	@Test
	public void servicesAreKeptThroughTheChosenProvider() throws Exception {
		ServiceManager services = SiteManager.getInstance().getServiceManager();
		ConfigStore store = SiteManager.getInstance().getConfigStore();
		Service roads = service("roads", "MapServer", "x");
		// The service is created in the blank folder, and the store keeps its provider value.
		services.createService("", roads, false);
		assertEquals("x", store.getService("", "roads", "MapServer").getProvider());
		roads.setDescription("edited");
		services.editService("", roads);
		assertEquals("edited", store.getService("", "roads", "MapServer").getDescription());
		services.deleteServicesEx(Collections.singletonList(new FQServiceName("", "roads", "MapServer")), false);
		assertNull(store.getService("", "roads", "MapServer"));
		try {
			// Once deleted, the service can no longer be edited.
			services.editService("", roads);
			fail();
		} catch (AdminException expected) {
		}
		// a service of blank type goes to the workspace host, which keeps nothing here
		services.createService("", service("ws", "", null), false);
		assertNull(store.getService("", "ws", ""));
	}
}
