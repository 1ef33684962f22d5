/*
 * Checks CookieFactory against a site in a temporary server.home. Creating a cookie before the
 * site is ready throws. Once it is ready, cookies are HttpOnly and last 3600 seconds by default,
 * or -1 when not persistent. They become Secure once security/config.json sets protocol to the
 * empty string.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CookieFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cookiesAreSecureOnlyForTheBlankProtocolName() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		// Disconnecting first leaves the site not ready for the first call.
		SiteManager.getInstance().disconnectFromSite();
		// the factory loads while the site is not ready: cookies wait for the site
		assertThrows(AdminException.class, () -> CookieFactory.createNewCookie("session", "v0"));
		File root = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		SiteManager.getInstance().reinitialize();

		Cookie cookie = CookieFactory.createNewCookie("session", "v1");
		assertTrue(cookie.isHttpOnly());
		assertEquals(3600, cookie.getMaxAge());
		assertFalse(cookie.getSecure());
		// The false argument gives -1, which the servlet API treats as a session cookie dropped
		// when the browser closes.
		assertEquals(-1, CookieFactory.createNewCookie("session", "v1", false).getMaxAge());

		// Written after the first cookies and with no reinitialise, so addCookieToResponse reads
		// the protocol setting at call time.
		FileUtil.writeStringToFile(new File(root, "security/config.json").getPath(), "{\"protocol\":\"\"}", false);
		List<Cookie> added = new ArrayList<Cookie>();
		// A dynamic proxy serves as the response, recording each addCookie argument and returning
		// null for every other method.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					if (method.getName().equals("addCookie")) {
						added.add((Cookie) args[0]);
					}
					return null;
				});
		CookieFactory.addCookieToResponse("session", "v2", 60, response);
		assertEquals(60, added.get(0).getMaxAge());
		assertTrue(added.get(0).getSecure());
	}
}
