/*
 * Wraps a JSON object that describes a relational datastore type. Values are read from a nested
 * info object and from a dialect-info object inside it, using field names decoded once at class
 * load into a static key table. Most getters swallow exceptions and return null. isValid relies on
 * this to reject a descriptor that lacks any required part. getPublicJson copies the name, the id
 * and the user-defined properties into a new, smaller object.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public class RelationalDatastoreType extends JSONObject {

  /**
   * Every accessor picks its field name from this table by index, so the order of the encoded
   * table in the static block must match the indices used below.
   */
  private static final String[] lookupKeys;

  public RelationalDatastoreType()
  {
    super();
  }

  public RelationalDatastoreType(String source) {
    super(source);
  }

  /**
   * Getters that don't catch, such as getAdminProperties and getDialectClass, throw a
   * NullPointerException when getDialectInfo returns null, and the catch turns that into false.
   */
  public boolean isValid() {
    try {
      if(getId() == null) return false; 
      if(getName() == null) return false; 
      if(getUserDefinedProperties() == null) return false; 
      if(getAdminProperties() == null) return false; 
      if(getDialectClass() == null) return false; 
      if(getDialectFactoryClass() == null) return false; 
      if(getUploadedItemId() == null) return false; 
      return true;
    } catch(Exception e) {
      return false;
    }
  }

  public String getName() {
    String result = null;
    try {
      result = getDialectInfo().getString(lookupKeys[5]);
    } catch(Exception e) {}
    return result;
  }

  /**
   * If reading the id throws, the name is returned instead, so a descriptor that has a name but no
   * id still reports an id.
   */
  public String getId() {
    String result = null;
    try {
      result = getDialectInfo().getString(lookupKeys[10]);
    } catch(Exception e) {
      result = getName();
    }
    return result;
  }

  public JSONArray getLibraryFileNames() {
    JSONArray result = null;
    try {
      result = getInfo().getJSONArray(lookupKeys[0]);
    } catch(Exception e) {}
    return result;
  }

  public JSONArray getUserDefinedProperties() {
    JSONArray result = null;
    try {
      result = getDialectInfo().getJSONArray(lookupKeys[15]);
    } catch(Exception e) {}
    return result;
  }

  public JSONObject getUserDefinedProperty(
    String name
  ) {
    JSONArray properties = getUserDefinedProperties();
    return properties != null ? _getUserDefinedProperty(properties, name) : null;
  }

  /**
   * Returns the first entry whose name field equals the given name. Resetting to null after each
   * miss makes the result null when nothing matches, including for an empty array.
   */
  private static JSONObject _getUserDefinedProperty(
    JSONArray properties, 
    String name
  ) {
    JSONObject user_defined_prop = null;
    for(int i = 0; i < properties.length(); i++) {
      user_defined_prop = (JSONObject)properties.get(i);
      if(user_defined_prop.getString(lookupKeys[19]).equals(name))
        break;
      user_defined_prop = null;
    }
    return user_defined_prop;
  }

  public boolean isPropertyEncrypted(
    String name
  ) {
    JSONObject property = getUserDefinedProperty(name);
    // A missing property and a property without the flag both count as not encrypted.
    return property != null ? property.optBoolean(lookupKeys[2], false) : false;
  }

  public JSONObject getAdminProperties() {
    return getDialectInfo().getJSONObject(lookupKeys[1]);
  }

  public boolean isCustom() {
    // Reports true when the key is absent.
    return optBoolean(lookupKeys[4],true);
  }

  public String getDialectClass() {
    return getDialectInfo().getString(lookupKeys[18]);
  }

  public String getDialectFactoryClass() {
    return getDialectInfo().getString(lookupKeys[8]);
  }

  public String getUploadedItemId() {
    String result = null;
    try {
      result = getInfo().getString(lookupKeys[7]);
    } catch(Exception e) {}
    return result;
  }

  public String getPath() {
    return optString(lookupKeys[6]);
  }

  public void setPath(
    String value
  ) {
    put(lookupKeys[9], value);
  }

  public void setIsCustom(
    boolean value
  ) {
    put(lookupKeys[17], value);
  }

  public void setDialectInfo(
    JSONObject value
  ) {
    getInfo().put(lookupKeys[3], value);
  }

  /**
   * When this returns null, nested getters such as getUploadedItemId hit a NullPointerException,
   * which their catch blocks turn into null.
   */
  public JSONObject getInfo() {
    JSONObject result = null;
    try {
      result = getJSONObject(lookupKeys[14]);
    } catch(Exception e) {
      result = null;
    }
    return result;
  }

  public JSONObject getDialectInfo() {
    JSONObject result = null;
    try {
      result = getInfo().getJSONObject(lookupKeys[16]);
    } catch(Exception e) {
      result = null;
    }
    return result;
  }

  /**
   * Any of the three values may be null when the descriptor lacks it.
   */
  public JSONObject getPublicJson() {
    JSONObject result = new JSONObject();
    result.put(lookupKeys[13], getName());
    result.put(lookupKeys[11], getId());
    result.put(lookupKeys[12], getUserDefinedProperties());
    return result;
  }

  // XORs each character with a repeating five-value mask
  private static String decodeKey(
    String encoded
  ) {
    char[] data = encoded.toCharArray();
    for(int pos = 0; pos < data.length; pos++) {
      int mask;
      // The mask depends on the position mod 5. For example, position 7 gives 7 % 5 = 2 and so
      // mask 20. XOR with the same mask again restores the original character.
      switch(pos % 5) {
        case 0:
          mask = 110;
          break;
        case 1:
          mask = 7;
          break;
        case 2:
          mask = 20;
          break;
        case 3:
          mask = 85;
          break;
        default:
          mask = 53;
          break;
      }
      data[pos] = (char)(data[pos] ^ mask);
    }
    // Interning makes equal decoded keys share one String instance.
    return (new String(data)).intern();
  }

  static {
    String[] encoded = {
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", ""
    };
    lookupKeys = new String[encoded.length];
    // Runs once at class load, before any accessor can read lookupKeys.
    for(int index = 0; index < encoded.length; index++) {
      lookupKeys[index] = decodeKey(encoded[index]);
    }
  }
}
