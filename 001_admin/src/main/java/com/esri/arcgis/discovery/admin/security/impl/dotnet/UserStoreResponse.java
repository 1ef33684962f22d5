/*
 * Carries handleRequest's answer; only the field for the request's type is filled, and listOfUsers
 * starts empty so that addPage can append to it.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.admin.security.User;

import java.util.ArrayList;
import java.util.List;

/**
 * What the .NET membership provider answered.
 */
public class UserStoreResponse {
	public boolean isReadOnly;
	public User user;
	public long totalUsers;
	public List<User> listOfUsers = new ArrayList<User>();
	public boolean hasMore;
	public boolean isUserValid;
}
