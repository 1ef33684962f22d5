package com.esri.arcgis.discovery.admin.system;

/**
 * A folder the server writes its output of one kind to, and the URL path it is served under.
 */
public class ServerDirectory {
	private final String name;
	private final ServerDirectoryType type;
	private final String directoryPath;
	private final String virtualPath;

	public ServerDirectory(String name, ServerDirectoryType type, String directoryPath, String virtualPath) {
		this.name = name;
		this.type = type;
		this.directoryPath = directoryPath;
		this.virtualPath = virtualPath;
	}

	public String getName() {
		return name;
	}

	public ServerDirectoryType getType() {
		return type;
	}

	public String getDirectoryPath() {
		return directoryPath;
	}

	public String getVirtualPath() {
		return virtualPath;
	}
}
