/*
 * Declares the operations a role store offers: setup from a property map, reads of roles and of
 * who holds them, and changes to roles and their members. The list reads add to a list the caller
 * passes in and return a flag instead of the list.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

/**
 * Where the site's roles are kept.
 */
public interface RoleStore {
	/**
	 * Takes the store's settings as a string map.
	 */
	void initialize(Map<String, String> properties) throws AGSSecurityException;

	/**
	 * @return whether there are more roles than were added to the list
	 */
	boolean getAllRoles(List<Role> roles, String filter, int maxCount)
			throws IllegalArgumentException, AGSSecurityException;

	/**
	 * Paged form of the read above, which takes a start position and page size instead of a filter
	 * and a cap.
	 */
	boolean getAllRoles(List<Role> roles, int startIndex, int pageSize)
			throws IllegalArgumentException, AGSSecurityException;

	Role getRole(String roleName) throws AGSSecurityException;

	long getTotalRoles() throws AGSSecurityException;

	/**
	 * Adds the user's role names, not Role objects, with the same filter and cap as getAllRoles.
	 */
	boolean getRolesForUser(String userName, List<String> roles, String filter, int maxCount)
			throws IllegalArgumentException, AGSSecurityException;

	void addRole(Role role) throws AGSSecurityException;

	void updateRole(Role role) throws AGSSecurityException;

	void deleteRole(String roleName) throws AGSSecurityException;

	void assignRoles(String userName, List<String> roles) throws AGSSecurityException;

	void removeRoles(String userName, List<String> roles) throws AGSSecurityException;

	void addUsersToRole(String roleName, List<String> userNames) throws AGSSecurityException;

	void removeUsersFromRole(String roleName, List<String> userNames) throws AGSSecurityException;

	/**
	 * Does the reverse of getRolesForUser, adding the names of the users that hold the role.
	 */
	boolean getUsersWithinRole(String roleName, List<String> userNames, String filter, int maxCount)
			throws IllegalArgumentException, AGSSecurityException;
}
