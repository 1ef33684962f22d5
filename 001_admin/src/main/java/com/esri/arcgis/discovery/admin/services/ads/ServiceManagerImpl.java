/*
 * Supports admin handling of relational catalog and feature services: it clears REST cache entries
 * for feature services that depend on a catalog service, encrypts and decrypts user properties
 * inside catalog configuration JSON, builds full names and cache keys, and finds a catalog's
 * portal item id. Callers reach one shared instance through getInstance, which takes the static
 * ConfigStore from SiteManager unless initialize already set it. Cache clearing and the property
 * methods go through SiteManager's managers, while the portal lookup reads the shared store. Every
 * JSON key and key prefix is read by position from lookupStrings, which decrypt builds when the
 * class loads.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;

public class ServiceManagerImpl {
	
	protected Logger   _logger = null;
	/**
	 * Static and shared by every caller. The static getRelationalCatalogPortalItemID reads it
	 * without calling getInstance, so getInstance or initialize must run first or that lookup
	 * fails with a NullPointerException.
	 */
	private static ConfigStore configStore;
  
  /**
   * The holder class creates INSTANCE once, on the first call to getInstance, under the JVM's
   * class-initialization locking.
   */
  private static class InstanceHolder {
    private static final ServiceManagerImpl INSTANCE = new ServiceManagerImpl();
  }
  
  /**
   * Replaces the shared store for all callers, including a store that getInstance fetched earlier.
   */
  public void initialize(ConfigStore cs) {
    ServiceManagerImpl.configStore = cs;
  }
  
  private ServiceManagerImpl() {
	    this._logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

  }

  public static ServiceManagerImpl getInstance() {
    // Fills the store only when it is still null, so a store passed to initialize is kept.
    if (configStore == null) {
      configStore = SiteManager.getInstance().getConfigStore();
    }
    return InstanceHolder.INSTANCE;
   
  }
  
  /**
   * Returns early without clearing anything when getServiceCacheKey gives null, which happens for
   * any type other than FeatureServer or RelationalCatalogServer. For a FeatureServer service it
   * only logs the key. Any exception is rethrown unchanged to the caller.
   */
  public void clearCachedDependentFeatureServices(String folderName, Service service) throws Exception {
    String serviceFullName = getServiceFullName(folderName, service.getName());
    String cacheKey = getServiceCacheKey(serviceFullName, service.getType());
    try{
      if(cacheKey != null) {
        _logger.debug(ServiceManagerImpl.lookupStrings[18] + cacheKey);
      }else{
        return;
      }
      // Only catalog services have dependents to clear. Their lookup name has the type appended to
      // the full name.
      if (service.getType().equals(GISServiceTypes.RelationalCatalogServer.toString())) {
        serviceFullName = serviceFullName + "" + service.getType();
        JSONArray fetaureServices = SiteManager.getInstance().getServiceManager().getDependentFeatureServices(serviceFullName);
        
        for (int i = 0; i < fetaureServices.length(); i++) {
          JSONObject feature = fetaureServices.getJSONObject(i);
          // Each dependent entry gives its folder under lookupStrings[20] and its name under
          // lookupStrings[19]. A JSONException from getString here stops the loop, so later
          // dependents are left uncleared.
          String dependentFSFolderName = feature.getString(ServiceManagerImpl.lookupStrings[20]);
          String dependentFSName = feature.getString(ServiceManagerImpl.lookupStrings[19]);
        
          RestConfigManager.clearRestCache(dependentFSFolderName, dependentFSName, GISServiceTypes.FeatureServer.toString());
          
          // also clear the entry stored under the FeatureServer cache key
          cacheKey = getServiceCacheKey(getServiceFullName(dependentFSFolderName, dependentFSName), GISServiceTypes.FeatureServer.toString());
          RestConfigManager.clearRestCache(dependentFSFolderName, cacheKey, GISServiceTypes.FeatureServer.toString());

        }
      }
    } catch (Exception e) {throw e;}
  }
  
  /**
   * Changes the service's JSON in place and returns nothing. Nothing changes when the properties
   * or the catalog object are null, or when the datastore type is not registered. A property that
   * meets the first test is encrypted only by that branch. Otherwise the registered type decides,
   * by the property name under lookupStrings[27], whether to encrypt.
   */
  public void encryptRelationalCatalogServiceUserProperties(Service service) throws JSONException, AdminException {
    //Encrypt the relational catalog user properties in place
    JSONObject jsonService = service.getJsonProperties();
    if (jsonService != null) {
      JSONObject relCatalogProperties =  jsonService.getJSONObject(ServiceManagerImpl.lookupStrings[23]);
      if (relCatalogProperties != null) {
        RelationalDatastoreType rType = SiteManager.getInstance().getRelationalDatastoreTypeManager().getRegisteredRelationalDatastoreType(relCatalogProperties.getString(ServiceManagerImpl.lookupStrings[25]));
        if (rType != null) {
          JSONArray props = relCatalogProperties.getJSONArray(ServiceManagerImpl.lookupStrings[24]);
          for (int i=0; i < props.length(); i++) {
            JSONObject property = (JSONObject) props.get(i);
            try{
              if (property.getString(ServiceManagerImpl.lookupStrings[28]).equals(ServiceManagerImpl.lookupStrings[26])) {
                property.put(ServiceManagerImpl.lookupStrings[31],KeyUtil.encryptKey(property.getString(ServiceManagerImpl.lookupStrings[32]), true));
              }
              //otherwise, encrypt the property if the datastore type marks it as encrypted
              else if (rType.isPropertyEncrypted(property.getString(ServiceManagerImpl.lookupStrings[27]))) {
                property.put(ServiceManagerImpl.lookupStrings[29],KeyUtil.encryptKey(property.getString(ServiceManagerImpl.lookupStrings[30]), true));
              }
            }
            catch (JSONException e) {throw e;}
          }
        }
      }
    }
  }
  
  /**
   * Parses the configuration string, decrypts the matching properties in the parsed copy, and
   * returns that copy serialized again. Unlike the encrypt method, an unregistered datastore type
   * does not skip the loop. Properties that pass the lookupStrings[3]/[8] test are still
   * decrypted, and only the per-type check needs rType.
   */
  public String decryptRelationalCatalogServiceUserProperties(String configuration) throws Exception{
    JSONObject jsonConfig = new JSONObject(configuration);
    _logger.debug(ServiceManagerImpl.lookupStrings[11] + jsonConfig.getString(ServiceManagerImpl.lookupStrings[12]));
    JSONObject relCatalogProperties = jsonConfig.getJSONObject(ServiceManagerImpl.lookupStrings[5]);
    if (relCatalogProperties != null) {
      JSONObject relCatalog = relCatalogProperties.getJSONObject(ServiceManagerImpl.lookupStrings[13]);
      if (relCatalog != null) {
        RelationalDatastoreType rType = SiteManager.getInstance().getRelationalDatastoreTypeManager().getRegisteredRelationalDatastoreType(relCatalog.getString(ServiceManagerImpl.lookupStrings[10]));
        JSONArray relProperties = relCatalog.getJSONArray(ServiceManagerImpl.lookupStrings[6]);
        if (relProperties != null) {
          for (int i=0; i < relProperties.length(); i++) {
            JSONObject property = (JSONObject) relProperties.get(i);
            try{
              if (property.getString(ServiceManagerImpl.lookupStrings[3]).equals(ServiceManagerImpl.lookupStrings[8])
                        || (rType != null && rType.isPropertyEncrypted(property.getString(ServiceManagerImpl.lookupStrings[7])))) {
                property.put(ServiceManagerImpl.lookupStrings[9],KeyUtil.decryptKey(property.getString(ServiceManagerImpl.lookupStrings[4])));
              }
            } catch (Exception e) {throw e;}
          }
        }
      }
    }
    // The caller must use this returned string, because the input string is not modified.
    return jsonConfig.toString();
  }

  /*
   * Joins folder name and service name; without a folder the service name is returned as is.
   */
  public String getServiceFullName(String folderName, String name) {
    String serviceFullName = name;
    
    // A null or zero-length folder returns the name unchanged, even when the name is null.
    if (folderName == null || folderName.length() == 0 || folderName.equalsIgnoreCase(""))
      return serviceFullName;
    else
      serviceFullName = folderName + "" + name;
    
    return serviceFullName;
  }
  
  /**
   * Returns the cache key for a FeatureServer or RelationalCatalogServer service, else null.
   * @param name
   * @param type
   * @return
   */
  public String getServiceCacheKey(String name, String type) {
    String cacheKey = null;
    
    // A null type throws a NullPointerException here. Callers treat a null result as nothing to
    // clear.
    if (type.equals(GISServiceTypes.FeatureServer.toString()))
        cacheKey = lookupStrings[22] + name;
    else if (type.equals(GISServiceTypes.RelationalCatalogServer.toString()))
        cacheKey = lookupStrings[21] + name;
    
    return cacheKey;
  }
  
  /**
   * Uses opt lookups at both nesting levels, so a missing level returns null instead of throwing.
   * It does not touch the config store.
   */
  public static String getRelationalTypeId(JSONObject jsonService) throws JSONException {
    String relTypeId = null;
    if (jsonService != null) {
      JSONObject jsonProperties = jsonService.optJSONObject(lookupStrings[2]);
      if (jsonProperties != null) {
        JSONObject jsonRelProperties = jsonProperties.optJSONObject(lookupStrings[1]);
        if (jsonRelProperties != null)
          relTypeId = jsonRelProperties.optString(lookupStrings[0]);
      }
    }
    return relTypeId;
  }

  /**
   * Returns the portal item id of the relational catalog service named by the given source catalog path.
   * 
   * @param srcCat source catalog path ending in RelationalCatalogServer
   * @return item id if found, else null
   */
  public static String getRelationalCatalogPortalItemID(String srcCat) throws AdminException {
    // A null srcCat throws a NullPointerException, and an empty one returns null. The text after
    // the last separator must equal RelationalCatalogServer. The text before it is split again
    // into the folder part and the service name for the store query.
    if (!srcCat.isEmpty()) {
      int catSlash = srcCat.lastIndexOf("");
      if (catSlash > 0){
        String catServerStr = srcCat.substring(catSlash + 1);
        if (catServerStr.equals(GISServiceTypes.RelationalCatalogServer.toString())) {
          srcCat = srcCat.substring(0, catSlash);
          int serviceSlash = srcCat.lastIndexOf("");
          String rt = srcCat.substring(0, serviceSlash);
          String service = srcCat.substring(serviceSlash + 1);
          
          // Queries the shared static store, so the precondition on configStore applies here.
          Service tRc = configStore.getService(rt, service, catServerStr);
          if (tRc != null) {
            PortalProperties portalProperties = tRc.getPortalProperties();
            if (portalProperties != null) {
              JSONArray itemPropsArray = portalProperties.optJSONArray(ServiceManagerImpl.lookupStrings[14]);
              if (itemPropsArray != null) {
                // Returns the item id under lookupStrings[17] from the first item whose type is
                // RelationalCatalogServer or lookupStrings[16]. Later items are ignored, and the
                // method returns null when no item matches.
                for (int i =0; i < itemPropsArray.length(); i++) {
                  JSONObject item = itemPropsArray.getJSONObject(i);
                  String itemType = item.optString(ServiceManagerImpl.lookupStrings[15]);
                  if (itemType != null && (itemType.equals(GISServiceTypes.RelationalCatalogServer.toString())
                      || itemType.equals(ServiceManagerImpl.lookupStrings[16])))
                    return 
                        item.optString(ServiceManagerImpl.lookupStrings[17]);
                }
              }
            }
          }
        }
      }
    }
    return null;
  }
  
	   private static final String lookupKeyOne = decrypt( "" );
	  private static final String lookupKeyTwo = decrypt( "" );
	  private static final String lookupKeyThree = decrypt( "" );

  /**
   * Built once at class load. Every method reads entries by index, so inserting, removing or
   * reordering entries changes every key lookup above.
   */
  private static final String[] lookupStrings = {
	   decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ),
	   decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ),
	   decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" ), decrypt( "" )
	  };

	  // XORs each character with a repeating five-value key
	  private static String decrypt( final String str )
	  {
	      // Each character is XORed with a value chosen by its position modulo 5: 118, 112, 7, 79
	      // and 103 in turn. For example, the value 65 at index 0 becomes 65 ^ 118 = 55. XOR
	      // undoes itself, so running the same string through twice gives the input back.
	      char[] chars = str.toCharArray();
	      int c = chars.length, i = 0;

	      while ( i < c ) {
	          switch ( i%5 ) {
	              case 0:
	                  chars[i] ^= 118;
	                  break;
	              case 1:
	                  chars[i] ^= 112;
	                  break;
	              case 2:
	                  chars[i] ^= 7;
	                  break;
	              case 3:
	                  chars[i] ^= 79;
	                  break;
	              default:
	                  chars[i] ^= 103;
	          }
	          i++;
	      }
	      // Interning returns the pooled instance, so equal results share one String object.
	      return new String( chars ).intern();
	  }
}
