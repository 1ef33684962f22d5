// Stand-in for the service runtime's API: a utility object hosting a .NET membership provider, which keeps the users it is given, one list a provider class.
package com.esri.arcgis.discovery.servicelib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UtilityObject {
	public static final String NAME = "name";
	public static final String PASSWORD = "password";

	private static final Map<String, TreeMap<String, Map<String, String>>> usersByProvider = new HashMap<>();
	private final TreeMap<String, Map<String, String>> users;

	UtilityObject(String className) {
		synchronized (usersByProvider) {
			users = usersByProvider.computeIfAbsent(className, k -> new TreeMap<>());
		}
	}

	public boolean isReadOnly() {
		return false;
	}

	public void addUser(Map<String, String> user) {
		synchronized (users) {
			if (users.putIfAbsent(user.get(NAME), new HashMap<>(user)) != null) {
				throw new IllegalArgumentException("user exists: " + user.get(NAME));
			}
		}
	}

	public void updateUser(Map<String, String> user) {
		synchronized (users) {
			Map<String, String> kept = users.get(user.get(NAME));
			if (kept == null) {
				throw new IllegalArgumentException("no such user: " + user.get(NAME));
			}
			for (Map.Entry<String, String> value : user.entrySet()) {
				if (value.getValue() != null) {
					kept.put(value.getKey(), value.getValue());
				}
			}
		}
	}

	public void deleteUser(String name) {
		synchronized (users) {
			users.remove(name);
		}
	}

	public Map<String, String> getUser(String name) {
		synchronized (users) {
			Map<String, String> user = users.get(name);
			return user == null ? null : new HashMap<>(user);
		}
	}

	public int getTotalUsers() {
		synchronized (users) {
			return users.size();
		}
	}

	/**
	 * @return the users whose names contain the filter (all if it is null), from the start index on;
	 *         one more than the page size is returned if there are more
	 */
	public List<Map<String, String>> getUsers(String filter, int startIndex, int pageSize) {
		List<Map<String, String>> page = new ArrayList<>();
		synchronized (users) {
			int index = 0;
			for (Map<String, String> user : users.values()) {
				if (filter == null || user.get(NAME).contains(filter)) {
					if (index++ >= startIndex && page.size() <= pageSize) {
						page.add(new HashMap<>(user));
					}
				}
			}
		}
		return page;
	}

	public boolean validateUser(String name, String password) {
		Map<String, String> user = getUser(name);
		return user != null && password != null && password.equals(user.get(PASSWORD));
	}

	public void shutdown() {
	}
}
