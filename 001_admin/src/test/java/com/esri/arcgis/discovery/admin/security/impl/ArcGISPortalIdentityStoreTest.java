/*
 * Checks an identity store that takes its roles, users, tokens and service permissions from a
 * portal server. Before each test a local PortalServer in multitenant mode gets three roles and
 * two users, and a fresh ArcGISPortalIdentityStore is initialized with nothing but the portal's
 * URL. After each test the server stops and the thread's admin context is detached. The tests
 * query roles, read a user's roles with and without a request context, and validate tokens and
 * authorize services against config files written under a temporary server home.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.PortalServer;

public class ArcGISPortalIdentityStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PortalServer portal;
	private ArcGISPortalIdentityStore store;

	@Before
	public void startPortal() throws Exception {
		portal = new PortalServer("multitenant");
		portal.addRole("publishers", "may publish");
		portal.addRole("viewers", "may view");
		// A third role with no description; getTotalRoles still counts it.
		portal.addRole("admins", null);
		portal.addUser("x", "x", "publishers");
		portal.addUser("ann", "secret", "viewers");
		store = new ArcGISPortalIdentityStore();
		// Only the URL is passed, yet the first test expects MULTI_TENANT, so the store reads the
		// mode from the portal.
		store.initialize(Collections.singletonMap(ArcGISPortal.PORTAL_URL, portal.getUrl()));
	}

	@After
	public void stopPortal() {
		portal.stop();
		// The second test attaches a context to the running thread; without this detach a later
		// test on the same thread would still see its credentials.
		AdminOperationContextManager.detachCurrentThreadFromContext();
	}

	@Test
	public void rolesComeFromThePortal() throws Exception {
		assertEquals(ArcGISPortalMode.MULTI_TENANT, store.getPortalMode());
		assertEquals(3, store.getTotalRoles());
		List<Role> roles = new ArrayList<Role>();
		// Start 1 and count 1 give one role, expected to be publishers, which matches sorted names
		// (admins, publishers, viewers) rather than the order they were added.
		store.getAllRoles(roles, 1, 1);
		assertEquals("publishers", roles.get(0).getRoleName());
		roles.clear();
		// "ers" matches publishers and viewers but not admins, so two roles come back within the
		// limit of 10.
		store.getAllRoles(roles, "ers", 10);
		assertEquals(2, roles.size());
		assertEquals("may view", store.getRole("viewers").getDescription());
		try {
			store.getRole("nobody");
			fail();
		} catch (AGSSecurityException expected) {
		}
		// The token service URL is the portal URL with /sharing/rest/generateToken appended.
		assertEquals(portal.getUrl() + "/sharing/rest/generateToken", store.getTokenServiceUrl());
	}

	@Test
	public void usersRolesAreReadWithTheRequestCredentials() throws Exception {
		List<String> roles = new ArrayList<String>();
		store.getRolesForUser("ann", roles, null, 10);
		// ann holds the viewers role on the portal, yet nothing is returned while the thread has
		// no request context.
		assertTrue("no request context", roles.isEmpty());
		// the request properties are read under blank names: user and password are the one value
		AdminOperationContextManager.attachCurrentThreadToContext(
				new AdminOperationContext(Collections.<String, Object>singletonMap("", "x")));
		store.getRolesForUser("ann", roles, null, 10);
		// The result is the role of user x, not ann's viewers role, so the lookup runs as the
		// credentials in the context.
		assertEquals(Collections.singletonList("publishers"), roles);
		assertTrue(store.isReadOnly());
		// The returned user's name is blank, not the name asked for.
		assertEquals("", store.getUser("ann").getUsername());
	}

	@Test
	public void tokensAreValidatedAndServicesAuthorisedByThePortal() throws Exception {
		// The token is obtained by signing in to the portal directly as ann.
		String token = new PortalTokenClient(portal.getUrl()).token("ann", "secret");
		assertEquals("ann", store.validateToken(token, null).getUsername());
		try {
			store.validateToken("forged", null);
			fail();
		} catch (AGSSecurityException expected) {
		}

		// server.home must point into the temporary folder before getDefaultConnection creates the
		// config store, so the service and security files land there.
		System.setProperty("server.home", tmp.getRoot().getPath());
		File root = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		FileUtil.writeStringToFile(new File(root, "services/maps/open.MapServer.json").getPath(),
				"{\"serviceName\":\"open\"}", false);
		FileUtil.writeStringToFile(new File(root, "services/maps/shared.MapServer.json").getPath(),
				"{\"serviceName\":\"shared\",\"\":{\"\":[{\"\":\"item1\"}]}}", false);
		FileUtil.writeStringToFile(new File(root, "security/config.json").getPath(), "{\"protocol\":\"HTTPS\","
				+ "\"userStoreConfig\":{\"type\":\"ARCGIS_PORTAL\",\"properties\":{\"portalURL\":\"" + portal.getUrl() + "\"}}}", false);
		portal.addItem("item1", "ann");
		// Reinitializing makes the site read the security config written above.
		SiteManager.getInstance().reinitialize();

		List<String> roles = Collections.singletonList("viewers");
		assertTrue(store.authorize(token, null, "ann", roles, new Resource("maps", "open", "MapServer"), null, false));
		// A service with no config file is denied even with the viewers role.
		assertFalse(store.authorize(token, null, "ann", roles, new Resource("maps", "none", "MapServer"), null, false));
		// the token and referer go under one blank name, so the portal is never shown the token
		assertFalse(store.authorize(token, null, "ann", roles, new Resource("maps", "shared", "MapServer"), null, false));
		assertTrue(store.authorize(token, null, "ann", Collections.singletonList(""),
				new Resource("maps", "shared", "MapServer"), null, false));
	}

	/** Signs in to the portal as a browser would. */
	private static class PortalTokenClient {
		private final String url;

		PortalTokenClient(String url) {
			this.url = url;
		}

		String token(String user, String password) throws Exception {
			// User and password go into the query string without URL encoding, so only names and
			// passwords that need no escaping work here.
			java.net.URL call = new java.net.URL(url + "/sharing/rest/generateToken?username=" + user + "&password=" + password);
			try (java.io.InputStream in = call.openStream()) {
				// readAllBytes needs Java 9 or later; the body is parsed as JSON and a missing
				// token field throws.
				return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("token");
			}
		}
	}
}
