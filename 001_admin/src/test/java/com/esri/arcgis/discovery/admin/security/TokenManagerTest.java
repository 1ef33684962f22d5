/*
 * Builds the token runtime from security and token settings written into a fresh store, then
 * issues, encrypts and validates tokens with AGSTokenManager. openSite writes config.json with
 * HTTPS and a DOTNET user store, and token.json with a built-in manager whose one property is 90.
 * tokenManager() builds the manager through TokenManagerFactory from those stored settings. Token
 * parsing in validation is probed with user names chosen to put a digit at a known position.
 */
package com.esri.arcgis.discovery.admin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.impl.AGSTokenManager;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.DotNetUserStore;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TokenManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ConfigStore store;

	@Before
	public void openSite() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		// The connection string of the created default store is a folder path, and the security
		// files go under it.
		File root = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		FileUtil.writeStringToFile(new File(root, "security/config.json").getPath(),
				"{\"protocol\":\"HTTPS\",\"userStoreConfig\":{\"type\":\"DOTNET\",\"properties\":{}}}", false);
		FileUtil.writeStringToFile(new File(root, "security/token.json").getPath(),
				"{\"type\":\"BUILTIN\",\"properties\":{\"\":\"90\"}}", false);
		// Reinitialized after writing, so the site reads these settings.
		SiteManager.getInstance().reinitialize();
		store = SiteManager.getInstance().getConfigStore();
	}

	private AGSTokenManager tokenManager() throws Exception {
		// Reads settings straight from the store rather than through the site's security manager.
		SecurityConfig security = store.getSecurityConfig();
		return (AGSTokenManager) TokenManagerFactory.getInstance(store.getTokenManagerConfig(),
				security.getUserStoreConfig(), security.getRoleStoreConfig());
	}

	@Test
	public void runtimeIsBuiltFromTheStoredSettings() throws Exception {
		SecurityConfig security = SiteManager.getInstance().getSecurityManager().getSecurityConfig();
		assertTrue(security.isSslEnabled());
		// DOTNET gives a DotNetUserStore and no separate role store.
		assertTrue(IdentityStoreFactory.getUserStore(security.getUserStoreConfig()) instanceof DotNetUserStore);
		assertNull(IdentityStoreFactory.getRoleStore(security.getUserStoreConfig()));
		assertTrue(tokenManager() instanceof AGSTokenManager);

		Map<String, String> custom = Collections.singletonMap("", AGSTokenManager.class.getName());
		try {
			TokenManagerFactory.getInstance(new TokenManagerConfig(TokenManagerType.CUSTOM, custom), null, null);
			fail("the class name stands under the blank key that also holds the token lifetimes");
		} catch (AGSSecurityException expected) {
			// The lifetime is parsed from the class name text, and the NumberFormatException
			// arrives wrapped in AGSSecurityException.
			assertTrue(expected.getCause() instanceof NumberFormatException);
		}
		try {
			TokenManagerFactory.getInstance(new TokenManagerConfig(TokenManagerType.CUSTOM,
					Collections.singletonMap("", String.class.getName())), null, null);
			fail("not a token manager");
		} catch (Exception expected) {
		}
		try {
			// Empty properties leave no shared key, so initialize fails.
			new AGSTokenManager().initialize(Collections.<String, String>emptyMap(), null, null);
			fail("the shared key is missing");
		} catch (AGSSecurityException expected) {
			assertEquals("The token service could not be started.", expected.getMessage());
		}
		try {
			// Going through SecurityFactory instead of the open store fails with
			// InvalidSiteException.
			SecurityFactory.getTokenManagerConfig();
			fail("the connection file's name is blank: the etc folder itself");
		} catch (InvalidSiteException expected) {
		}
	}

	@Test
	public void tokensAreIssuedAndEncrypted() throws Exception {
		AGSTokenManager tokens = tokenManager();
		TokenParams params = new TokenParams();
		params.setUsername("admin");
		Token token = tokens.generateToken(params);
		// The expiration is epoch milliseconds held as text.
		long expires = Long.parseLong(token.getExpirationDate());
		// the shared key, kept under the blank name, is also the default and longest life in minutes
		assertTrue(expires > System.currentTimeMillis() + 89 * 60000L && expires <= System.currentTimeMillis() + 90 * 60000L);
		// The decrypted token begins with the user name followed directly by the expiration.
		assertTrue(tokens.decrypt(token.getTokenString()).startsWith("admin" + expires));

		// A zero lifetime is refused.
		params.setExpires("0");
		try {
			tokens.generateToken(params);
			fail();
		} catch (AGSSecurityException expected) {
		}
		// 600 does not by itself cause a refusal: once the client is emptied, the same request
		// succeeds.
		params.setExpires("600");
		params.setId("10.0.0.1");
		params.setClient("requestip");
		try {
			tokens.generateToken(params);
			fail("no client name matches the blank ones but the empty one");
		} catch (AGSSecurityException expected) {
		}
		params.setClient("");
		// The id is placed at the end of the decrypted token.
		assertTrue(tokens.decrypt(tokens.generateToken(params).getTokenString()).endsWith("10.0.0.1"));

		// encrypt and decrypt round-trip any text, not only tokens.
		String secret = tokens.encrypt("text");
		assertNotEquals("text", secret);
		assertEquals("text", tokens.decrypt(secret));
	}

	@Test
	public void validationSplitsTheTokenIntoSingleCharacters() throws Exception {
		AGSTokenManager tokens = tokenManager();
		TokenParams params = new TokenParams();
		params.setUsername("admin");
		try {
			// Catching ExpiredTokenException first ensures the failure is classed as invalid
			// rather than expired.
			tokens.validateToken(tokens.generateToken(params).getTokenString(), null);
			fail("the expiry is read from the second character");
		} catch (ExpiredTokenException e) {
			fail();
		} catch (InvalidTokenException expected) {
			assertEquals("The token is not valid.", expected.getMessage());
		}
		// The name is chosen so that its second character is the digit 5.
		params.setUsername("a5");
		try {
			tokens.validateToken(tokens.generateToken(params).getTokenString(), new RequestParams("10.0.0.1", null, null));
			fail("an expiry of 5 ms after 1970 has passed");
		} catch (ExpiredTokenException expected) {
			assertEquals("The token has expired.", expected.getMessage());
		}
		try {
			// Text that is not ciphertext fails at decryption, with a message of its own.
			tokens.validateToken("not a token", null);
			fail();
		} catch (InvalidTokenException expected) {
			assertEquals("The token could not be decrypted.", expected.getMessage());
		}
	}
}
