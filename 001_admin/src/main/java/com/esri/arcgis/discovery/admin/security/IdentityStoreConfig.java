/*
 * Holds an identity store's type, an optional implementing class name and string properties, and
 * converts them to and from JSON. The constructor and setAllProperties copy incoming maps, and
 * getAllProperties returns a copy, so callers never share the internal map. fromJSONString parses
 * the text, reads every nested property value as a string, and resolves the type with
 * IdentityStoreType.valueOf. equals and hashCode both use type, class name and properties.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IdentityStoreConfig {

	public static final String IDENTITY_STORE_CONFIG = "identityStoreConfig";

	public static final String TYPE = "type";
	public static final String PROPERTIES = "properties";
	public static final String CLASS = "class";

	public static final String USER_STORE_CONFIG = "userStoreConfig";
	public static final String ROLE_STORE_CONFIG = "roleStoreConfig";

    private IdentityStoreType type = null;
    private String className = null;
    private HashMap<String, String> properties = new HashMap<String, String>();

	/**
	 * JSON field names, decoded once when the class loads.
	 */
	private static final String[] keys = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	// keys are stored XOR-encoded with a five-value rolling key
	private static String decode(String encoded) {
		int[] key = { 113, 6, 90, 67, 2 };
		char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
			i++;
		}
		return new String(chars).intern();
	}
	
	/**
	 * The type must not be null; a null properties map keeps the empty default map.
	 */
	public IdentityStoreConfig(IdentityStoreType type, Map<String, String> properties, String className) {
		Args.checkForNull(type);
		this.type = type;
		this.className = className;
		if (properties != null) {
			this.properties = new HashMap<String, String>(properties);
		}
	}

    /**
     * The class name is written only when set, but the properties object is always written, even
     * when empty.
     */
    public JSONObject toJSON() {
    	JSONObject jsonObj = new JSONObject();
    	jsonObj.put(keys[5], type);
		if (className != null) {
			jsonObj.put(keys[7], className);
		}

		JSONObject jsonprops = new JSONObject(properties);
		jsonObj.put(keys[6], jsonprops);
        return jsonObj;
    }

    public IdentityStoreType getType() {
    	return type;
    }

    public Map<String,String> getAllProperties() {
    	return new HashMap<String,String>(this.properties);
    }

    /**
     * A null argument is ignored, so it keeps the current properties instead of clearing them.
     */
    public void setAllProperties(Map<String, String> properties) {
    	if (properties != null) {
			this.properties = new HashMap<String, String>(properties);
		}
    }

    public String getClassName() {
    	return this.className;
    }

	public static IdentityStoreConfig fromJSONString(String jsonISConn) {
		JSONObject jsonProperties = new JSONObject(jsonISConn);
		String className = null;
		String type = jsonProperties.getString(keys[1]);
    	if (jsonProperties.has(keys[2])) {
    		className = jsonProperties.getString(keys[3]);
    	}
		
		Map<String, String> propMap = new HashMap<String, String>();
    	// The properties object is optional; without it the config gets an empty map, and each
    	// value is read with getString.
    	if (jsonProperties.has(keys[4])) {
    		JSONObject props = jsonProperties.getJSONObject(keys[0]);

        	@SuppressWarnings("unchecked")
    		Iterator<String> iterator = props.keys();
        	
        	while (iterator.hasNext()) {
        		String key = iterator.next();
        		propMap.put(key, props.getString(key));
        	}
    	}

		// valueOf needs the exact constant name, so an unknown or differently cased type throws
		// IllegalArgumentException.
		return new IdentityStoreConfig(IdentityStoreType.valueOf(type), propMap, className);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		IdentityStoreConfig that = (IdentityStoreConfig) o;

		if (className != null ? !className.equals(that.className) : that.className != null) return false;
		if (properties != null ? !properties.equals(that.properties) : that.properties != null) return false;
		if (type != that.type) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same three fields as equals with the multiplier 31, so equal configs
		// produce equal hashes.
		int result = type != null ? type.hashCode() : 0;
		result = 31 * result + (className != null ? className.hashCode() : 0);
		result = 31 * result + (properties != null ? properties.hashCode() : 0);
		return result;
	}
}
