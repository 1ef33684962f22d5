/*
 * Holds one service extension's settings: type, parent service type, enabled flag, capabilities,
 * upload limits, a map of extension properties and a map of info strings. It is built from
 * registered names looked up in TypeManager, from an ExtensionTypeInfo, or from JSON, and toJSON
 * writes it back out. An upload size of 0, or blank upload types, means the value is inherited;
 * the getComputed methods resolve it from the type info.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.PropertyInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Extension {
    public static final String EXTENSION = "";
    public static final String TYPE_NAME = "";
    public static final String PROPERTIES = "";
    public static final String INFO = "";
    public static final String ENABLED = "";
    public static final String CAPABILITIES = "";
    protected String type = null;  // set in loadTypeInfo
    protected String serviceType = null;
    protected boolean bEnabled = false;
    protected String capabilities = null;
    // 0 means the value is taken from the extension type info
    private long maxUploadFileSize = 0;
    // blank means the value is taken from the extension type info
    private String allowedUploadFileTypes = "";

    // extension property names mapped to their values
    private Map<String, String> extensionProperties = new HashMap<String, String>();

    // info property names mapped to their values
    private Map<String, String> infoStrings = new HashMap<String, String>();

    /**
     * Keys are picked by index below, so reordering entries changes which key each JSON read, JSON
     * write or info lookup uses.
     */
    private static final String lookupKeys[] = {
        "".intern(), // 0
        "".intern(), // 1
        "".intern(), // 2
        "".intern(), // 3
        "".intern(), // 4
        "".intern(), // 5
        "".intern(), // 6
        "".intern(), // 7
        "".intern(), // 8
        "".intern(), // 9
        "".intern(), // 10
        "".intern(), // 11
        "".intern(), // 12
        "".intern(), // 13
        "".intern(), // 14
        "".intern(), // 15
        "".intern(), // 16
        "".intern(), // 17
        "".intern(), // 18
        "".intern(), // 19
    };

    /**
     * Checks both names against TypeManager. Any failure, whether a lookup or loadTypeInfo,
     * becomes SERVICE_EXT_CREATE_FAIL, with the specific error kept as the cause.
     */
    public Extension(String serviceTypeName,
                     String extTypeName) throws Exception {
        try {
            // Assigned early; loadTypeInfo later overwrites it with the parent service type from
            // the extension type info.
            this.serviceType = serviceTypeName;

            TypeManager typeManager = TypeManager.getTypeManager();
            ServiceTypeInfo sTypeInfo = typeManager.getServiceTypeInfo(serviceTypeName);

            if (sTypeInfo == null) {
                throw new Exception(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params(serviceTypeName).message());
            }

            // Uses the name from the registered service type info rather than the caller's
            // argument.
            ExtensionTypeInfo eTypeInfo = typeManager.getExtensionTypeInfo(
                    sTypeInfo.getName(), extTypeName);

            if (eTypeInfo == null) {
                throw new Exception(AgsadminLogCode.SERVICE_EXT_TYPE_NOT_REGISTERED.params(extTypeName, serviceTypeName).message());
            }

            this.loadTypeInfo(eTypeInfo);
        } catch (Exception e) {
            throw new Exception(AgsadminLogCode.SERVICE_EXT_CREATE_FAIL.message(), e);
        }
    }

    /**
     * Skips the registration checks and trusts the given type info as it is.
     */
    public Extension(ExtensionTypeInfo eType) {
        this.loadTypeInfo(eType);
    }

    private void loadTypeInfo(ExtensionTypeInfo extTypeInfo) {
        // seed every property with its default value, or an empty string if it has none
        for (PropertyInfo propInfo : extTypeInfo.getAllObjectProperties().values()) {
            extensionProperties.put(propInfo.name, ((propInfo.defaultValue==null)?"":propInfo.defaultValue));
        }

        // Enabled stays false and both upload fields keep their inherit values; capabilities come
        // from the info property at index 8.
        this.type = extTypeInfo.getName();
        this.serviceType = extTypeInfo.getParentServiceType();
        this.capabilities = extTypeInfo.getInfoProperty(lookupKeys[8]);
    }

    /**
     * Does not consult TypeManager, so the extension properties hold only what the JSON supplies,
     * with no defaults. Null arguments are rejected before any parsing.
     */
    public Extension(String serviceType,
                     JSONObject jsonObj) throws Exception {
        Args.checkForNull(jsonObj);
        Args.checkForNull(serviceType);

        // Rejects an object in which this key is absent or null, before any field is assigned.
        if (jsonObj.isNull(lookupKeys[13])) {
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(lookupKeys[11], lookupKeys[16]).message());
        }

        try {
            this.type = jsonObj.getString(lookupKeys[18]);
            this.serviceType = serviceType;
            this.bEnabled = jsonObj.optBoolean(lookupKeys[12]);
            this.capabilities = jsonObj.optString(lookupKeys[15]);
            // The size is overwritten only when the key is present; otherwise it stays 0 and is
            // inherited.
            if (jsonObj.has(lookupKeys[9]))
                this.maxUploadFileSize = jsonObj.getLong(lookupKeys[14]);
        } catch (Exception exc) {
            throw exc;
        }
        try {
            // Likewise, upload types stay blank, and so are inherited, unless the key is present.
            if (jsonObj.has(lookupKeys[10]))
                this.allowedUploadFileTypes = jsonObj.getString(lookupKeys[17]);
        }catch (Exception exc) {
            throw exc;
        }

        // Each nested value is read with getString and stored under its key exactly as written.
        JSONObject props = jsonObj.optJSONObject(lookupKeys[19]);
        if(props != null){
            Iterator keys = props.keys();
            while(keys.hasNext()) {
                String key = (String) keys.next();
                String value = props.getString(key);
                extensionProperties.put(key, value);
            }
        }
    }

    public long getMaxUploadFileSize() {
        return this.maxUploadFileSize;
    }

    /**
     * With a size of 0, the type info for serviceType and type is fetched and its size returned. A
     * stored size of 5000 is returned as it is, with no lookup.
     */
    public long getComputedMaxUploadFileSize() {
        if (this.maxUploadFileSize == 0)
        {
            TypeManager typeManager = TypeManager.getTypeManager();
            ExtensionTypeInfo eTypeInfo = typeManager.getExtensionTypeInfo(
                    this.serviceType, this.type);
            return eTypeInfo.getMaxUploadFileSize();
        }
        return this.maxUploadFileSize;
    }


    public void setAllowedUploadFileTypes(String value)
    {
        this.allowedUploadFileTypes = value;
    }

    /**
     * Both null and "" fall back to the type info, so setAllowedUploadFileTypes(null) also
     * restores inheritance.
     */
    public String getComputedAllowedUploadFileTypes() {
        if (this.allowedUploadFileTypes == null || this.allowedUploadFileTypes.equals(""))
        {
            TypeManager typeManager = TypeManager.getTypeManager();
            ExtensionTypeInfo eTypeInfo = typeManager.getExtensionTypeInfo(
                    this.serviceType, this.type);
            return eTypeInfo.getAllowedUploadFileTypes();
        }
        return this.allowedUploadFileTypes;
    }


    public String getAllowedUploadFileTypes()
    {
        return this.allowedUploadFileTypes;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return bEnabled;
    }

    public void setEnabled(boolean bEnabled) {
        this.bEnabled = bEnabled;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Returns a copy, so callers cannot change the stored map; changes go through setInfoString.
     */
    public Map<String, String> getInfoStrings() {
        Map<String, String> info = new HashMap<String, String>();
        info.putAll(infoStrings);
        return info;
    }

    public String getInfoString(String key) {
        /*
         * (Map.get() returns null if there is no such key)
         */
        return infoStrings.get(key);
    }

    public void setInfoString(String key,
                              String value) throws Exception {
        infoStrings.put(key, value);
    }

    /**
     * Also a copy; use setExtensionProperty to change a value.
     */
    public Map<String, String> getExtensionProperties() {
        Map<String, String> info = new HashMap<String, String>();
        info.putAll(extensionProperties);
        return info;
    }

    public String getExtensionProperty(String key) {
        /*
         * (Map.get() returns null if there is no such key)
         */
        return extensionProperties.get(key);
    }

    public void setExtensionProperty(String key,
                                     String value) throws Exception {
        extensionProperties.put(key, value);
    }

    public Set<String> getExtensionPropertyNames() {
        return new HashSet<String>(extensionProperties.keySet());
    }

    // JSON conversion methods
    public JSONObject toJSON(boolean bSubstituteServerDirPaths) throws Exception {
        // Writes the raw upload fields rather than the computed ones, so 0 and blank survive a
        // round trip and stay inherited. The enabled flag is written as the string "true" or
        // "false".
        JSONObject result = new JSONObject();
        JSONObject propsSlice;

        try {
            // basic extension properties
            result.put(lookupKeys[0], this.type);
            result.put(lookupKeys[3], this.capabilities);
            result.put(lookupKeys[1], String.valueOf(this.bEnabled));
            result.put(lookupKeys[6], this.getMaxUploadFileSize());
            result.put(lookupKeys[4], this.getAllowedUploadFileTypes());

            // optional fields
            if (this.infoStrings != null &&
                !this.infoStrings.isEmpty()) {
                // The info object is added only when at least one info string exists.
                JSONObject infoProps = new JSONObject(this.infoStrings);
                result.put(lookupKeys[7], infoProps);
            }
        } catch (Exception e) {
            throw e;
        }

        // extension properties, with the first letter of each name lower-cased
        String propName;
        propsSlice = new JSONObject();
        for (String propNameTypeInfo : this.extensionProperties.keySet()) {
            // For example, "MaxRecords" becomes "maxRecords". Names that differ only in the case
            // of their first letter collapse to one key, and the value that survives depends on
            // HashMap iteration order.
            propName = String.valueOf(propNameTypeInfo.charAt(0)).toLowerCase() + propNameTypeInfo.substring(1);
            propsSlice.put(propName, this.extensionProperties.get(propNameTypeInfo));
        }

        try {
            // With substitution, the externalized copy goes under the key at index 5; otherwise
            // the properties go unchanged under the key at index 2.
            if (bSubstituteServerDirPaths) {
                result.put(lookupKeys[5], ServerDirectory.externalizeServerDirPaths(propsSlice));
            } else {
                result.put(lookupKeys[2], propsSlice);
            }
        } catch (Exception e) {
            throw e;
        }

        return result;
    }

    public static Extension fromJSONString(String serviceType,
                                           String json) throws Exception {
        return new Extension(serviceType, new JSONObject(json));
    }
}
