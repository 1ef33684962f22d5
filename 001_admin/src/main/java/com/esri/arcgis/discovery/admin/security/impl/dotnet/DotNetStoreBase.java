/*
 * Turns each UserStoreRequest into a call on a membership provider, a UtilityObject built from the
 * subclass's class name and properties, and packs the answer into a UserStoreResponse. The server
 * context and the provider are created together on the first request and released together by
 * cleanup, both under the instance lock, so a request after cleanup builds them anew. Users cross
 * to the provider as string maps, converted by toMap and toUser.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands a store's requests to its .NET membership provider, which the service runtime hosts
 * as a utility object in a server context of its own.
 */
public abstract class DotNetStoreBase {
	/**
	 * Map keys for the secret question and answer; the name and password use UtilityObject's own
	 * keys.
	 */
	private static final String SECRET_QUESTION = "secretQuestion";
	private static final String SECRET_ANSWER = "secretAnswer";

	private ServerContext context;
	private UtilityObject provider;

	public DotNetStoreBase() {
	}

	/**
	 * @return the class name of the membership provider
	 */
	public abstract String getProviderClassName();

	/**
	 * @return the settings the membership provider is made with
	 */
	public abstract Map<String, String> getProperties();

	/**
	 * Synchronized so that two first requests cannot each create a context; the context is kept
	 * only so that cleanup can terminate it.
	 */
	private synchronized UtilityObject getProvider() {
		if (provider == null) {
			context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER,
					getProviderClassName(), null);
			provider = context.createUtilityObject(getProviderClassName(), getProperties());
		}
		return provider;
	}

	private static Map<String, String> toMap(User user) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(UtilityObject.NAME, user.getUsername());
		map.put(UtilityObject.PASSWORD, user.getPassword());
		map.put(SECRET_QUESTION, user.getSecretQuestion());
		map.put(SECRET_ANSWER, user.getSecretAnswer());
		return map;
	}

	/**
	 * The password is never copied back, so every user read from the provider has a null password;
	 * a null map, which the provider can return from getUser, gives a null user.
	 */
	private static User toUser(Map<String, String> map) {
		if (map == null) {
			return null;
		}
		User user = new User(map.get(UtilityObject.NAME));
		user.setSecretQuestion(map.get(SECRET_QUESTION));
		user.setSecretAnswer(map.get(SECRET_ANSWER));
		return user;
	}

	/**
	 * Keeps at most pageSize users and sets hasMore once any are left over; for example 12 users
	 * with pageSize 10 give 10 users and hasMore true, and the last 2 are not converted.
	 */
	private static void addPage(UserStoreResponse response, List<Map<String, String>> users, int pageSize) {
		for (Map<String, String> user : users) {
			if (response.listOfUsers.size() < pageSize) {
				response.listOfUsers.add(toUser(user));
			} else {
				response.hasMore = true;
			}
		}
	}

	public Object handleRequest(UserStoreRequest request) {
		UserStoreResponse response = new UserStoreResponse();
		// Fetched before the switch, so even an INITIALIZE request creates the context and
		// provider.
		UtilityObject provider = getProvider();
		switch (request.type) {
		case INITIALIZE:
			break;
		case IS_READ_ONLY:
			response.isReadOnly = provider.isReadOnly();
			break;
		case ADD_USER:
			provider.addUser(toMap(request.user));
			break;
		case UPDATE_USER:
			provider.updateUser(toMap(request.user));
			break;
		case DELETE_USER:
			provider.deleteUser(request.userName);
			break;
		case GET_USER:
			response.user = toUser(provider.getUser(request.userName));
			break;
		case GET_TOTAL_USERS:
			response.totalUsers = provider.getTotalUsers();
			break;
		case GET_ALL_USERS_PAGED:
			// Passes the page size both to the provider and to addPage as the cap.
			addPage(response, provider.getUsers(null, request.startIndex, request.pageSize), request.pageSize);
			break;
		case GET_ALL_USERS_WITH_FILTER:
			// A filtered read always starts at index 0, and maxCount is both the number asked for
			// and the cap.
			addPage(response, provider.getUsers(request.filter, 0, request.maxCount), request.maxCount);
			break;
		case VALIDATE_USER:
			response.isUserValid = provider.validateUser(request.userName, request.password);
			break;
		}
		return response;
	}

	/**
	 * Lets the membership provider and its server context go.
	 */
	public synchronized void cleanup() {
		// Checking the provider alone covers the context too, since both are set and cleared
		// together.
		if (provider != null) {
			provider.shutdown();
			context.terminate();
			// Clearing both lets the next request rebuild them through getProvider.
			provider = null;
			context = null;
		}
	}
}
