/*
 * Implements the user store by turning each operation into a typed UserStoreRequest, passing it to
 * the inherited handleRequest through sendRequest, and reading the matching field of the
 * UserStoreResponse that comes back. Nearly every failure is rethrown as AGSSecurityException;
 * cleanup is the exception and swallows errors from the base class. The properties given to
 * initialize are kept for getProperties. testConnection does not use that request channel: it
 * starts a short-lived server context, tries to create a utility object named by
 * getProviderClassName, then releases both. encrypt and decrypt work on a copy of the map and hand
 * one key to Util together with the shared Cryptographer.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.UserStoreRequest.UserStoreRequestType;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DotNetUserStore extends DotNetStoreBase implements
		UserStore {
	private static final String unusedString = decode("");
	public static final String ADMIN_USER_PWD = "";
	/*Fields*/
	private Map<String,String> properties = null;
	/**
	 * Created once in the constructor and shared by encrypt and decrypt, so both use the same
	 * Cryptographer instance for the life of this store.
	 */
	private Cryptographer cryptographer = null;
	//Encoded string constants, decoded when the class is loaded
	private static final String[] lookupStrings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

	public DotNetUserStore() {
		cryptographer = new Cryptographer();
	}

	//Reverses the xor encoding of the string constants
	private static String decode(String encoded) {
		// Each character is XORed with a key picked by its position modulo 5, so the five keys
		// repeat: positions 0 and 5 both use 107, and position 7 uses the key for case 2. XOR
		// undoes itself, so running this routine twice returns the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 107;
				break;
			case 1:
				key = 32;
				break;
			case 2:
				key = 30;
				break;
			case 3:
				key = 31;
				break;
			default:
				key = 24;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public String getProviderClassName() {
		// The same value is the class name testConnection passes when it creates the utility
		// object.
		return lookupStrings[4];
	}

	@Override
	public Map<String, String> getProperties() {
		// Returns the map reference stored by initialize, not a copy, and null if initialize has
		// not run yet.
		return this.properties;
	}

	@Override
	public Map<String,String> encrypt(Map<String,String> properties) throws AGSSecurityException {
		if(properties == null) {
			return null;
		}

		// The caller's map is copied first, so whatever Util changes lands in the copy and the
		// argument is left as it was.
		Map<String,String> encrypted = new HashMap<String,String>(properties);
		Util.encryptKey(encrypted,lookupStrings[3],cryptographer);

		return encrypted;
	}

	@Override
	public Map<String,String> decrypt(Map<String,String> properties) throws AGSSecurityException {
		if(properties == null) {
			return null;
		}

		Map<String,String> decrypted = new HashMap<String,String>(properties);
		// This reads a different lookup entry from the one encrypt uses: index 5 here, index 3
		// there.
		Util.decryptKey(decrypted,lookupStrings[5],cryptographer);

		return decrypted;
	}

	@Override
	public boolean testConnection(Map<String,String> properties) throws AGSSecurityException {
		ServerContext context = null;
		UtilityObject obj = null;

		try {
			//Lets create the utility object to test the connection
			context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER,lookupStrings[2],null);
			obj = context.createUtilityObject(this.getProviderClassName(),properties);

			// The finally block runs before this true reaches the caller, so a successful test has
			// already shut down the object and terminated the context; false is returned only when
			// creation gives null.
			if(obj != null) {
				return true;
			}
		} catch (Exception e) {
			// A failure to create the context or the object ends in this exception, not in a false
			// result.
			throw new AGSSecurityException(e);
		}
		finally {
			// The two releases are in separate try blocks, so an error while shutting down the
			// object does not stop the context from being terminated.
			try {
				if(obj != null) {
					obj.shutdown();
				}
			} catch (Exception e) {
				//Do Nothing
			}

			try {
				if(context != null) {
					context.terminate();
				}
			} catch (Exception e) {
				//Do Nothing
			}
		}

		return false;
	}

	@Override
	public void initialize(Map<String,String> properties) throws AGSSecurityException {
		try {
			//Store the properties for future reference
			this.properties = properties;

			// The properties were stored before this request is sent, so getProperties returns the
			// new map even if initialization then fails.
			UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.INITIALIZE);
			request.props = properties;

			this.sendRequest(request);
		}
		catch(Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public boolean isReadOnly() throws AGSSecurityException {
		try {
			UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.IS_READ_ONLY);
			UserStoreResponse response = this.sendRequest(request);

			return response.isReadOnly;
		}
		catch(Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public void addUser(User user) throws AGSSecurityException {
		try {
			//Set the secret question and
			//answer before adding the user
			user.setSecretAnswer(lookupStrings[1]);
			// These values replace anything the caller set, and the change stays on the caller's
			// User object even if the request below fails.
			user.setSecretQuestion(lookupStrings[0]);

			UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.ADD_USER);
			request.user = user;

			this.sendRequest(request);
		}
		catch(Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public void updateUser(User user) throws AGSSecurityException {
		try {
			UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.UPDATE_USER);
			request.user = user;

			this.sendRequest(request);
		}
		catch(Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public void deleteUser(String username) throws AGSSecurityException {
		try {
			UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.DELETE_USER);
			request.userName = username;

			this.sendRequest(request);
		}
		catch(Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public User getUser(String username) throws AGSSecurityException {
		try {
			UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.GET_USER);
			request.userName = username;

			UserStoreResponse response = this.sendRequest(request);

			return response.user;
		}
		catch(Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public long getTotalUsers() throws AGSSecurityException {
		try {
			UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.GET_TOTAL_USERS);
			UserStoreResponse response = this.sendRequest(request);

			return response.totalUsers;
		}
		catch(Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public boolean getAllUsers(List<User> users, String filter, int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		try {
			//If the filter is not specified, page all the users
			//from the data store
			//Else call the method to return all users from
			//the store filtered down based on filter
			if( filter == null || filter.equals("")) {
				// With no filter this sends the same request as the paged overload with startIndex
				// 0. A maxCount of zero or less falls back to 1000; for example, -5 asks for a
				// page of 1000 users.
				UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.GET_ALL_USERS_PAGED);
				request.startIndex = 0;
				request.pageSize = (maxCount > 0 ) ? maxCount : 1000;

				UserStoreResponse response = this.sendRequest(request);
				// Results are appended to the caller's list without clearing it, and the returned
				// hasMore tells the caller whether more users remain.
				users.addAll(response.listOfUsers);

				return response.hasMore;
			}
			else {
				//The provider needs to honour the filter
				//and return the users at maxcount
				UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.GET_ALL_USERS_WITH_FILTER);
				// The filtered request sets filter and maxCount but no start index or page size,
				// so it always asks for results from the start.
				request.filter = filter;
				request.maxCount = (maxCount > 0 ) ? maxCount : 1000;

				UserStoreResponse response = this.sendRequest(request);
				users.addAll(response.listOfUsers);

				return response.hasMore;
			}
		}
		catch(Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public boolean getAllUsers(List<User> users, int startIndex, int pageSize)
			throws IllegalArgumentException, AGSSecurityException {
		try {
			UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.GET_ALL_USERS_PAGED);
			request.startIndex = startIndex;
			// A pageSize of zero or less becomes 1000; startIndex is passed on without any check.
			request.pageSize = (pageSize > 0 ) ? pageSize : 1000;

			UserStoreResponse response = this.sendRequest(request);
			users.addAll(response.listOfUsers);

			return response.hasMore;
		}
		catch(Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public boolean validateUser(String username, String password) throws AGSSecurityException {
		try {
			UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.VALIDATE_USER);
			request.userName = username;
			request.password = password;

			UserStoreResponse response = this.sendRequest(request);
			return response.isUserValid;
		}
		catch(Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public String resetPassword(String username, String secretAnswer) throws AGSSecurityException {
		//This method does nothing
		return null;
	}

	@Override
	public void changePassword(String username, String oldPassword,	String newPassword) throws AGSSecurityException {
		//This method does nothing
	}

	@Override
	public void changeSecretQuestion(String username, String password, String secretQuestion, String secretAnswer) throws AGSSecurityException {
		//This method does nothing
	}

	@Override
	public void cleanup() {
		try {
			// Any exception from the base cleanup is swallowed, so callers never see cleanup fail.
			super.cleanup();
		} catch (Exception e) {
			//Do Nothing
		}
	}

	private UserStoreResponse sendRequest(UserStoreRequest  request) throws Exception {
		// The cast expects handleRequest to return a UserStoreResponse. Every caller sits inside a
		// catch for Exception, so a ClassCastException here also reaches callers as
		// AGSSecurityException.
		return (UserStoreResponse)super.handleRequest(request);
	}
}
