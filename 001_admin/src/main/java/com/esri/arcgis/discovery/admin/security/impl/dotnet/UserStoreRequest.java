/*
 * Carries one request to DotNetStoreBase.handleRequest: the type is fixed at construction, and
 * only the public fields that type reads need setting, such as userName and password for
 * VALIDATE_USER or startIndex and pageSize for GET_ALL_USERS_PAGED.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.admin.security.User;

import java.util.Map;

/**
 * A request to the .NET membership provider.
 */
public class UserStoreRequest {
	public enum UserStoreRequestType {
		INITIALIZE, IS_READ_ONLY, ADD_USER, UPDATE_USER, DELETE_USER, GET_USER, GET_TOTAL_USERS,
		GET_ALL_USERS_PAGED, GET_ALL_USERS_WITH_FILTER, VALIDATE_USER
	}

	public final UserStoreRequestType type;
	public Map<String, String> props;
	public User user;
	public String userName;
	public String password;
	public int startIndex;
	public int pageSize;
	public String filter;
	public int maxCount;

	public UserStoreRequest(UserStoreRequestType type) {
		this.type = type;
	}
}
