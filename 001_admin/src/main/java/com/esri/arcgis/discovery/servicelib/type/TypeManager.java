package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;

/**
 * The registry of service types: one file {@code <type>.json} a service type in the folder
 * {@code types} of the runtime folder, holding {@code {"extensions":[{"name", "properties":
 * [{"name", "defaultValue"}], "info":{...}, "maxUploadFileSize", "allowedUploadFileTypes"}]}}.
 */
public class TypeManager {
	/**
	 * The instance holds no state. Every lookup rereads the type's file, so edits show on the next
	 * call.
	 */
	private static final TypeManager instance = new TypeManager();
	private static final String TYPES = "types";

	private TypeManager() {
	}

	public static TypeManager getTypeManager() {
		return instance;
	}

	private static JSONObject read(String serviceType) {
		// The runtime folder is not created here. If it is missing, no type is registered.
		File file = new File(new File(PathFinder.getRuntimeDir(false), TYPES), serviceType + ".json");
		try {
			return file.isFile() ? new JSONObject(FileUtil.readFileAsString(file.getPath())) : null;
		} catch (IOException e) {
			// A file that cannot be read counts the same as an unregistered type.
			return null;
		}
	}

	/**
	 * @return the service type, or {@code null} if it is not registered
	 */
	public ServiceTypeInfo getServiceTypeInfo(String serviceType) {
		return read(serviceType) == null ? null : new ServiceTypeInfo(serviceType);
	}

	/**
	 * @return the extension type of the service type, or {@code null} if it is not registered
	 */
	public ExtensionTypeInfo getExtensionTypeInfo(String serviceType, String extensionType) {
		JSONObject type = read(serviceType);
		JSONArray extensions = type == null ? null : type.optJSONArray("extensions");
		for (int i = 0; extensions != null && i < extensions.length(); i++) {
			// The first extension with that name wins, and names compare case-sensitively.
			if (extensions.getJSONObject(i).getString("name").equals(extensionType)) {
				return new ExtensionTypeInfo(serviceType, extensions.getJSONObject(i));
			}
		}
		return null;
	}
}
