/*
 * Exercises DotNetUserStore as a writable user store. One test adds, validates, updates, pages,
 * filters and deletes three users through a store initialized with no properties; the other
 * round-trips the blank-named setting through encrypt and decrypt.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DotNetUserStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a user carrying only a name and a password.
	 */
	private static User user(String name, String password) {
		User user = new User(name);
		user.setPassword(password);
		return user;
	}

	@Test
	public void usersAreKeptByTheMembershipProvider() throws Exception {
		DotNetUserStore store = new DotNetUserStore();
		store.initialize(Collections.<String, String>emptyMap());
		assertFalse(store.isReadOnly());
		store.addUser(user("ann", "a1"));
		store.addUser(user("bob", "b1"));
		store.addUser(user("bea", "b2"));
		try {
			// A second ann is rejected, so the total below stays at three.
			store.addUser(user("ann", "other"));
			fail();
		} catch (AGSSecurityException expected) {
		}
		assertEquals(3, store.getTotalUsers());
		assertTrue(store.validateUser("ann", "a1"));
		assertFalse(store.validateUser("ann", "wrong"));
		store.updateUser(user("ann", "a2"));
		assertTrue(store.validateUser("ann", "a2"));
		// No secret question was ever set, and the stored user returns a blank string rather than
		// null.
		assertEquals("", store.getUser("ann").getSecretQuestion());

		List<User> users = new ArrayList<User>();
		// Page 0 of size 2 returns true while a third user lies beyond it; the filtered call
		// below, whose two matches fit within 5, returns false.
		assertTrue(store.getAllUsers(users, 0, 2));
		// Index 1 is bea, so users come back sorted by name: ann, bea, bob.
		assertEquals("bea", users.get(1).getUsername());
		users.clear();
		assertFalse(store.getAllUsers(users, "b", 5));
		assertEquals(2, users.size());

		store.deleteUser("bob");
		assertNull(store.getUser("bob"));
		// The remaining users are deleted before cleanup so the test leaves the store empty.
		store.deleteUser("ann");
		store.deleteUser("bea");
		store.cleanup();
	}

	@Test
	public void theBlankNamedSettingIsEncrypted() throws Exception {
		// server.home is set before encrypting so the store works under the temporary folder.
		System.setProperty("server.home", tmp.getRoot().getPath());
		DotNetUserStore store = new DotNetUserStore();
		Map<String, String> encrypted = store.encrypt(Collections.singletonMap("", "db password"));
		assertNotEquals("db password", encrypted.get(""));
		assertEquals("db password", store.decrypt(encrypted).get(""));
		try {
			// A value that was never encrypted cannot be decrypted and is rejected.
			store.decrypt(Collections.singletonMap("", "plain"));
			fail();
		} catch (AGSSecurityException expected) {
		}
		// testConnection with a null argument is expected to succeed.
		assertTrue(store.testConnection(null));
	}
}
