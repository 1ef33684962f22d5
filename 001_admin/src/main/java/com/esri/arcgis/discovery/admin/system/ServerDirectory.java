package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Iterator;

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

	/**
	 * @return the properties with each server directory's path, where a value starts with it,
	 *         put as the placeholder {@code ${<directory name>}}; as they are if the site is not ready
	 */
	public static JSONObject externalizeServerDirPaths(JSONObject properties) {
		// Works on a copy made through text, so the caller's object stays as it was even if the
		// loop fails halfway.
		JSONObject result = new JSONObject(properties.toString());
		try {
			for (ServerDirectoryType type : ServerDirectoryType.values()) {
				for (ServerDirectory dir : SiteManager.getInstance().getSystemManager().getAllDirectories(type)) {
					// Only existing keys are overwritten while iterating, so the key set does not
					// change under the iterator.
					for (Iterator<?> keys = result.keys(); keys.hasNext();) {
						String key = (String) keys.next();
						Object value = result.get(key);
						// This is a plain prefix match. For example, a directory named cache at
						// /srv/dirs/cache turns /srv/dirs/cache/x into ${cache}/x. That same path
						// also matches /srv/dirs/cache2/y, giving ${cache}2/y.
						if (value instanceof String && ((String) value).startsWith(dir.getDirectoryPath())) {
							result.put(key, "${" + dir.getName() + "}"
									+ ((String) value).substring(dir.getDirectoryPath().length()));
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a site that is not ready, gives back the input itself rather
			// than a half-replaced copy.
			return properties;
		}
		return result;
	}
}
