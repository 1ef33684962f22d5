/*
 * Declares a user store: setup from a property map, helpers that encrypt or decrypt such maps and
 * test a connection with them, and calls to add, change, remove, count, list and check users and
 * to change their passwords and secret questions.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

/**
 * Where the site's users are kept.
 */
public interface UserStore {
	void initialize(Map<String, String> properties) throws AGSSecurityException;

	/**
	 * Returns a map instead of changing the caller's; Util.encryptKey is a shown helper that
	 * rewrites one key of a map in place.
	 */
	Map<String, String> encrypt(Map<String, String> properties) throws AGSSecurityException;

	Map<String, String> decrypt(Map<String, String> properties) throws AGSSecurityException;

	/**
	 * Takes its own property map, so settings can be tried before initialize is given them.
	 */
	boolean testConnection(Map<String, String> properties) throws AGSSecurityException;

	boolean isReadOnly() throws AGSSecurityException;

	void addUser(User user) throws AGSSecurityException;

	void updateUser(User user) throws AGSSecurityException;

	void deleteUser(String userName) throws AGSSecurityException;

	User getUser(String userName) throws AGSSecurityException;

	long getTotalUsers() throws AGSSecurityException;

	/**
	 * @return whether there are more users than were added to the list
	 */
	boolean getAllUsers(List<User> users, String filter, int maxCount)
			throws IllegalArgumentException, AGSSecurityException;

	/**
	 * Paged form of the read above, which takes a start position and page size instead of a filter
	 * and a cap.
	 */
	boolean getAllUsers(List<User> users, int startIndex, int pageSize)
			throws IllegalArgumentException, AGSSecurityException;

	boolean validateUser(String userName, String password) throws AGSSecurityException;

	/**
	 * Takes the user's secret answer in place of the current password.
	 */
	String resetPassword(String userName, String secretAnswer) throws AGSSecurityException;

	/**
	 * Takes the current password together with the new one.
	 */
	void changePassword(String userName, String oldPassword, String newPassword) throws AGSSecurityException;

	/**
	 * Takes the current password together with the new question and answer.
	 */
	void changeSecretQuestion(String userName, String password, String secretQuestion, String secretAnswer)
			throws AGSSecurityException;
}
