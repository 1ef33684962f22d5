/*
 * Reads roles, user roles, token owners and item access from a portal through its sharing REST
 * API, using one shared HttpClient. Every call goes through get, which builds a GET URL with
 * f=json and the given query pairs, sends it, parses the JSON and turns an "error" member into
 * AGSSecurityException. Instances come only from getArcGISPortal, which requires the portal URL
 * property. Role reads page through the portal's roles resource, and user role reads first
 * generate a token from credentials.
 */
package com.esri.arcgis.discovery.admin.security.portal;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The portal that the site trusts for its users and roles, reached through its REST API.
 */
public class ArcGISPortal {
	/** Identity store property: the portal's URL. */
	public static final String PORTAL_URL = "portalURL";
	/** Identity store property: whether access to services is decided by the portal. */
	public static final String AUTHORIZE_USING_FEDERATION = "authorizeUsingFederation";

	private static final String REST = "/sharing/rest";
	/**
	 * Created once and shared by every instance.
	 */
	private static final HttpClient client = HttpClient.newHttpClient();

	private final String portalUrl;
	private final boolean authorizeUsingFederation;

	private ArcGISPortal(String portalUrl, boolean authorizeUsingFederation) {
		this.portalUrl = portalUrl;
		this.authorizeUsingFederation = authorizeUsingFederation;
	}

	/**
	 * A missing URL throws, with the property name as the message; a missing flag, or any value
	 * other than "true", parses as false through Boolean.parseBoolean.
	 */
	public static ArcGISPortal getArcGISPortal(Map<String, String> properties) throws AGSSecurityException {
		String url = properties.get(PORTAL_URL);
		if (url == null) {
			throw new AGSSecurityException(PORTAL_URL);
		}
		return new ArcGISPortal(url, Boolean.parseBoolean(properties.get(AUTHORIZE_USING_FEDERATION)));
	}

	private JSONObject get(String path, String referer, String... params) throws AGSSecurityException {
		StringBuilder uri = new StringBuilder(portalUrl).append(REST).append(path).append("?f=json");
		// params are name and value pairs: a pair whose value is null is left out, a trailing name
		// with no value is dropped because the loop needs i + 1 < length, and only values are
		// URL-encoded, so ("num", "0") appends "&num=0".
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				uri.append('&').append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
			}
		}
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri.toString()));
			// The Referer header is added only when a referer is given.
			if (referer != null) {
				request.header("Referer", referer);
			}
			JSONObject answer = new JSONObject(client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
			// The portal reports a failure inside a normal JSON body, so an "error" member is
			// turned into an exception carrying its message.
			if (answer.has("error")) {
				throw new AGSSecurityException(answer.getJSONObject("error").optString("message"));
			}
			return answer;
		} catch (AGSSecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	public String getOwningSystemUrl() {
		return portalUrl;
	}

	public String getTokenServiceUrl() {
		return portalUrl + REST + "/generateToken";
	}

	public boolean isAuthorizeUsingFederation() {
		return authorizeUsingFederation;
	}

	/**
	 * Returns null instead of throwing when the portal cannot be read; any portalMode other than
	 * "multitenant", including a missing one, counts as single tenant.
	 */
	public ArcGISPortalMode getPortalMode() {
		try {
			return "multitenant".equals(get("/portals/self", null).optString("portalMode"))
					? ArcGISPortalMode.MULTI_TENANT : ArcGISPortalMode.SINGLE_TENANT;
		} catch (AGSSecurityException e) {
			return null;
		}
	}

	/**
	 * Throws if the portal's self resource cannot be read or answers with an error.
	 */
	public void testConnection(String username, String password) throws AGSSecurityException {
		get("/portals/self", null);
	}

	private static Role toRole(JSONObject role) {
		// The name must be present; the description falls back to null.
		return new Role(role.getString("name"), role.optString("description", null));
	}

	/**
	 * The portal's nextStart decides the flag: any value of 0 or more means another page exists,
	 * so -1 gives false.
	 */
	private boolean addRoles(List<Role> roles, String filter, int start, int num) throws AGSSecurityException {
		JSONObject page = get("/portals/self/roles", null, "filter", filter, "start", String.valueOf(start), "num",
				String.valueOf(num));
		JSONArray list = page.getJSONArray("roles");
		for (int i = 0; i < list.length(); i++) {
			roles.add(toRole(list.getJSONObject(i)));
		}
		return page.getInt("nextStart") >= 0;
	}

	/**
	 * @return whether the portal has more roles than were added
	 */
	public boolean getAllRoles(List<Role> roles, String filter, int maxCount) throws AGSSecurityException {
		return addRoles(roles, filter, 0, maxCount);
	}

	public boolean getAllRoles(List<Role> roles, int startIndex, int pageSize) throws AGSSecurityException {
		// The null filter is left out of the query by get.
		return addRoles(roles, null, startIndex, pageSize);
	}

	public long getTotalRoles() throws AGSSecurityException {
		// Asks for an empty page, num=0, and reads only the total.
		return get("/portals/self/roles", null, "num", "0").getLong("total");
	}

	public Role getRole(String roleName) throws AGSSecurityException {
		// The role name is appended to the path as it is; only query values are encoded by get.
		return toRole(get("/portals/self/roles/" + roleName, null));
	}

	private String generateToken(String username, String password) throws AGSSecurityException {
		// Sends the credentials as query values through get and returns the token member of the
		// answer.
		return get("/generateToken", null, "username", username, "password", password).getString("token");
	}

	public Collection<String> getRolesForUser(String username, String password) throws AGSSecurityException {
		String token = generateToken(username, password);
		// The user's self record has a single role field, so the result is a one-element immutable
		// list.
		return Collections.singletonList(get("/community/self", null, "token", token).getString("role"));
	}

	public Collection<String> getRolesForOtherUserUsingAdminCredentials(String username, String adminUsername,
			String adminPassword) throws AGSSecurityException {
		String token = generateToken(adminUsername, adminPassword);
		// Works like getRolesForUser, but the admin's token is used to read another user's record.
		return Collections.singletonList(get("/community/users/" + username, null, "token", token).getString("role"));
	}

	/**
	 * @return who the portal says the token belongs to
	 */
	public TokenParams validateToken(String token, String referer) throws AGSSecurityException {
		// A token the portal rejects comes back as an error member, so get throws instead of
		// returning a result.
		JSONObject self = get("/community/self", referer, "token", token);
		TokenParams params = new TokenParams();
		params.setUsername(self.getString("username"));
		params.setToken(token);
		// Set to null when the portal sends no privileges.
		params.setPortalPrivileges(self.optJSONArray("privileges"));
		return params;
	}

	/**
	 * @return whether the token's user may open the portal item
	 */
	public boolean isItemAccessible(String itemId, String token, String referer) {
		// Any failure gives false, whether the item is missing, access is denied or the portal
		// cannot be reached.
		try {
			get("/content/items/" + itemId, referer, "token", token);
			return true;
		} catch (AGSSecurityException e) {
			return false;
		}
	}
}
