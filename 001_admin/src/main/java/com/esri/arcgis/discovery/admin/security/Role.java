package com.esri.arcgis.discovery.admin.security;

/**
 * A role that users of the site hold.
 */
public class Role {
	private final String roleName;
	private final String description;

	/**
	 * The description may be null; the portal's roles get one only when the portal sends it.
	 */
	public Role(String roleName, String description) {
		this.roleName = roleName;
		this.description = description;
	}

	public String getRoleName() {
		return roleName;
	}

	public String getDescription() {
		return description;
	}
}
