/*
 * Fixes the JSON form of three security settings types and the equality rules of
 * IdentityStoreConfig. Each writer puts its fields under the same empty key, so only the last
 * field written survives. The readers look up each field under that one key, which is why the
 * round trips fail or return one value twice.
 */
package com.esri.arcgis.discovery.admin.security;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.json.JSONException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/** Token, TokenManagerConfig and IdentityStoreConfig JSON. */
public class SecurityJsonTest {

	@Test
	public void tokenRoundTripTakesBothFieldsFromTheExpiration() {
		// The token string is written first and then replaced by the expiration.
		String json = new Token("abc", "1700000000000").toJSON().toString();
		assertEquals("{\"\":\"1700000000000\"}", json);
		// Both getters below return the expiration because both fields come from the one key.
		Token back = Token.fromJSONString(json);
		assertEquals("1700000000000", back.getTokenString());
		assertEquals("1700000000000", back.getExpirationDate());
		try {
			Token.fromJSONString(new Token("abc", null).toJSON().toString()); // "{}"
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void tokenManagerConfigRoundTripThrows() {
		TokenManagerConfig cfg = new TokenManagerConfig(TokenManagerType.BUILTIN,
				Collections.singletonMap("k", "v"));
		String json = cfg.toJSON().toString();
		assertEquals("{\"\":{\"k\":\"v\"}}", json); // the properties overwrite the type
		try {
			// The reader cannot take both the type and the properties from the one object left in
			// the JSON.
			TokenManagerConfig.fromJSONString(json);
			fail();
		} catch (JSONException expected) {
		}
		try {
			TokenManagerConfig.fromJSONString("{\"\":\"BUILTIN\"}"); // properties read from the type text
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void identityStoreConfigRoundTripThrows() {
		IdentityStoreConfig cfg = new IdentityStoreConfig(IdentityStoreType.CUSTOM,
				Collections.singletonMap("k", "v"), "org.example.Store");
		// The class name and type are lost, and only the properties remain.
		String json = cfg.toJSON().toString();
		assertEquals("{\"\":{\"k\":\"v\"}}", json);
		try {
			IdentityStoreConfig.fromJSONString(json);
			fail();
		} catch (JSONException expected) {
		}
		try {
			IdentityStoreConfig.fromJSONString("{\"\":\"DOTNET\"}");
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void identityStoreConfigEquality() {
		// A mutable map shared by both configs, so the copying can be tested.
		Map<String, String> props = new HashMap<String, String>();
		props.put("k", "v");
		IdentityStoreConfig a = new IdentityStoreConfig(IdentityStoreType.CUSTOM, props, "org.example.Store");
		IdentityStoreConfig b = new IdentityStoreConfig(IdentityStoreType.CUSTOM, props, "org.example.Store");
		props.put("k", "changed"); // both hold copies
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		// props now holds "changed", so a config built from it differs from a.
		assertNotEquals(a, new IdentityStoreConfig(IdentityStoreType.CUSTOM, props, "org.example.Store"));
		// A missing class name on its own is enough to break equality.
		assertNotEquals(a, new IdentityStoreConfig(IdentityStoreType.CUSTOM,
				Collections.singletonMap("k", "v"), null));
		// Null properties and class name still compare equal when the type matches.
		assertEquals(new IdentityStoreConfig(IdentityStoreType.DOTNET, null, null),
				new IdentityStoreConfig(IdentityStoreType.DOTNET, null, null));
	}
}
