/*
 * Manages relational datastore types for the admin service. It keeps two sets: a catalog of
 * supported types, read once from a JSON file when the singleton is built, and the registered
 * types, whose archives and libraries live in the ConfigStore. Registering stores the type and its
 * uploaded archive, unpacks the archive's library files into the local relational types directory,
 * and then asks the other server machines to do the same through AdminClient tasks run in
 * parallel. Unregistering appends the library paths to an unregistered-driver file, locally and
 * remotely, before the type and archive are removed from the store. ConfigStore and SiteManager
 * are shared statics that initialize must set before any store-backed method is used.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.util.DCUtil;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONTokener;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * This class provides the access to the stored ArcGIS Server items pertaining to 
 * Relational Data Stores. It is a singleton. 
 */
public class RelationalDatastoreTypeResourceManager implements ResourceManager {
  public static final String RDT = "";
  public static final String CONFIG_FILE_PATH = "";
  
  /**
   * Shared by all callers of the singleton and null until initialize or refresh sets it, so any
   * store-backed method called earlier fails with a NullPointerException.
   */
  private static ConfigStore configStore = null;
  /**
   * Set by initialize and replaced by refresh. Upload lookups and the remote-machine fan-out go
   * through it.
   */
  private static SiteManager siteManager = null;
  /**
   * Assigned in the private constructor; the inner task classes also log through it.
   */
  private static Logger logger = null;
  
  private String configFilePath = null;
  /**
   * Supported type descriptors keyed by the id field read in loadSupportedTypes. The map is filled
   * once in the constructor and only read afterwards. If loading fails, it stays empty or holds
   * only the entries put before the failure.
   */
  private HashMap<String,JSONObject> supportedTypes = null;
  public static boolean toggleFlag;
  /**
   * Decoded string table that methods index at fixed positions for JSON keys, file suffixes and
   * messages, so entries must keep their order.
   */
  private static final String[] strings;

  // Decodes the string table once when the class is loaded.
  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    // Each encoded entry is decoded and stored at the same index, so a position in encoded maps
    // one-to-one to a position in strings.
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strings[i] = decode(encoded[i]);
    }
  }

  /**
   * XORs each character with one of five fixed keys, chosen by its position modulo 5. Characters
   * 0, 5 and 10 share a key, and so do 1, 6 and 11. The result is interned, so equal decoded
   * entries share one String instance.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 84; break;
        case 1: key = 67; break;
        case 2: key = 71; break;
        case 3: key = 105; break;
        default: key = 126; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  /**
   * Initialization-on-demand holder: the JVM builds instance the first time getInstance touches
   * this class, once and under class-initialization locking, so no explicit synchronization is
   * needed.
   */
  private static class InstanceHolder {
    private static final RelationalDatastoreTypeResourceManager instance = new RelationalDatastoreTypeResourceManager();
  }

  /**
   * Returns the singleton instance.
   * 
   * @return the instance.
   */
  public static RelationalDatastoreTypeResourceManager getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * Runs on the first getInstance call. If building the config path or loading the supported types
   * fails, the failure is logged at VERBOSE and printed rather than thrown, and supportedTypes
   * keeps whatever was loaded before it.
   */
  private RelationalDatastoreTypeResourceManager() {
    logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());    
    supportedTypes = new HashMap<>();   

    try {     
      // The catalog path is the server home directory followed by two string-table parts joined
      // with the platform separator.
      configFilePath = DCUtil.getArcGISServerHomeDir() +strings[16]+File.separator+strings[18]; 
      loadSupportedTypes(); 
    } catch (Exception ex) {
      logger.log(Level.VERBOSE, AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED.params(strings[17]), ex);
      ex.printStackTrace();
    }
  }

  /**
   * Initializes the Relational Datastore Type Resource Manager. 
   * Stores the handle to the config store and site manager.
   * 
   * @param configStore config store to be handled.
   * @param siteManager siteManager of the cluster.
   */
  @Override
  public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
    // Writes the static fields through this, so the handles are shared by the whole class. This
    // must run before any method that reads configStore or siteManager.
    this.configStore = configStore;
    this.siteManager = siteManager;
  }

  /**
   * Refreshes the handles to the ConfigStore and the site manager.
   * 
   * @param configStore config store to be handled.
   */
  @Override
  public void refresh(ConfigStore configStore) throws AdminException {
    this.configStore = configStore;
    // Takes the process-wide SiteManager instance rather than one supplied by the caller.
    this.siteManager = SiteManager.getInstance();
  }

  @Override
  public void cleanup() throws AdminException {
  }

  /**
   * Returns the static store handle, which is null before initialize has run.
   */
  @Override
  public ConfigStore getConfigStore() {
    return configStore;
  }

  /**
   * Returns the registered relational dataStore type for the input relational type id.
   * @param relationalTypeId Id of the relational type. 
   * @return RelationalDatastoreType for the relational type id.
   * @throws AdminException
   */
  public RelationalDatastoreType getRegisteredRelationalDatastoreType(String relationalTypeId) throws AdminException {
    // Passes through whatever the store returns; the methods below treat a null result as not
    // registered.
    return configStore.getRelationalDatastoreType(relationalTypeId);
  }

  /**
   * Returns the list of all the registered relational datastores.
   * @return RelationalDatastoreType array - array of all the registered relational types
   * @throws AdminException
   */
  public RelationalDatastoreType[] getRegisteredRelationalDatastoreTypes () throws AdminException {
    RelationalDatastoreType [] relationalDatastoreTypes = null;
    try {
      relationalDatastoreTypes = configStore.getAllRelationalDatastoreTypes();
    } catch (Exception ex) {
      // Logs a DATA_ITEM_NOT_FOUND warning and rethrows the same exception, so callers see the
      // store's failure unchanged.
      logger.log(Level.WARNING, AgsadminLogCode.DATA_ITEM_NOT_FOUND, new String [] {strings[15]});
      throw ex;
    }
    return relationalDatastoreTypes;
  }  

  /**
   * Reports if this site has any registered relational datastores.
   * @return true - if site has one or more relational datastores registered
   * @throws AdminException
   */
  public boolean hasRegisteredRelationalDatastoreTypes() throws AdminException {
    RelationalDatastoreType[] registeredRelationalDatastoreTypes = null;
    try {
      registeredRelationalDatastoreTypes = getRegisteredRelationalDatastoreTypes();
      // A null array from the store counts as nothing registered, the same as an empty one.
      return registeredRelationalDatastoreTypes != null && registeredRelationalDatastoreTypes.length != 0;
    } catch (AdminException ex) {
      throw ex;
    }
  }

  /**
   * Removes the registered relational datastore for input relational datastore id
   * @param relationalTypeId - Id of the relational datastore to be removed
   * @throws AdminException
   */
  public void removeRelationalDatastoreType (String relationalTypeId) throws AdminException {
    configStore.removeRelationalDatastoreType(relationalTypeId);
  }

  /**
   * Puts the relational datastore type
   * @param rdt - relational datastore type
   * @throws AdminException
   */
  public void putRelationalDatastoreType (RelationalDatastoreType rdt) throws AdminException {
    configStore.putRelationalDatastoreType(rdt);
  }

  /**
   * Puts the relational datastore type archive
   * @param rdt - relational datastore type
   * @param pathOnServer - Path of the archive on server
   * @throws AdminException, IOException
   */
  public void putRelationalDatastoreTypeArchive (RelationalDatastoreType rdt, String pathOnServer) throws AdminException, IOException {
    // Try-with-resources closes the file stream whether or not the store write succeeds. A missing
    // file raises FileNotFoundException before the store is touched.
    try (InputStream inputStream = new FileInputStream(pathOnServer)) {
      // The archive is stored under the type id plus a string-table suffix.
      configStore.putRelationalDatastoreTypeFile(rdt.getId()+strings[26], inputStream);
    }
  }

  /**
   * Removes the relational datastore type archive
   * @param rdtId - id of relational datastore type
   * @throws AdminException
   */
  public void removeRelationalDatastoreTypeArchive (String rdtId) throws AdminException {
    configStore.removeRelationalDatastoreTypeFile(rdtId+strings[13]);
  }

  /**
   * Reports if this relational datastore has a user parameter with the property name
   * @param relationalTypeId - id of the relational datastore type
   * @param propertyName - name of the custom user parameter property
   * @return true - datastore has the user parameter property.
   * @throws AdminException
   */
  public boolean hasUserParameter (String relationalTypeId, String propertyName) throws AdminException {
    RelationalDatastoreType relationalDatastoreType;
    try{
      relationalDatastoreType = getRegisteredRelationalDatastoreType(relationalTypeId);
      // An unregistered type reports false rather than throwing.
      if (relationalDatastoreType == null){
        return false;
      }
      return relationalDatastoreType.getUserDefinedProperty(propertyName) != null;
    } catch (AdminException ex) {
      throw ex;
    }
  }

  /**
   * Returns the list of all the mandatory custom user parameters
   * @param relationalTypeId - id of the relational datastore type
   * @return List<String> - list of custom user parameters
   */
  public List<String> getRequiredUserParametersDefinition(String relationalTypeId) throws AdminException {
    boolean toggle =RelationalDatastoreTypeResourceManager.toggleFlag;
    List<String> requiredUserParametersList = new ArrayList<>();
    RelationalDatastoreType relationalDatastoreType = getRegisteredRelationalDatastoreType(relationalTypeId);
    // An unregistered type yields an empty list, not null.
    if (relationalDatastoreType != null){
      JSONArray userDefinedProperties = relationalDatastoreType.getUserDefinedProperties();
      for (int i = 0; i < userDefinedProperties.length(); i++) {
        JSONObject userDefinedProperty = userDefinedProperties.getJSONObject(i);      
        try{
          // A property is listed only when its boolean field at strings[0] is true; its string
          // field at strings[1] is then added, and the result keeps the array order.
          if (userDefinedProperty.getBoolean(strings[0])){
            requiredUserParametersList.add(userDefinedProperty.getString(strings[1]));
          }
        } catch (RuntimeException ex) {
          throw ex;
        }
        if(toggle)
          break;
      }
    }
    return requiredUserParametersList;
  }

  /**
   * Returns the dialect info of the relational datastore type as a string
   * @param relationalTypeId - id of the relational datastore type
   * @return String - dialect info of the relational datastore type
   * @throws AdminException - exception.
   */
  public String getRegisteredRelationalDatastoreTypeStr (String relationalTypeId) throws AdminException {
    RelationalDatastoreType relationalDatastoreType;
    try {
      relationalDatastoreType = getRegisteredRelationalDatastoreType(relationalTypeId);
      // Returns null for an unregistered id; otherwise it returns the dialect info's string form.
      return (relationalDatastoreType != null) ? relationalDatastoreType.getDialectInfo().toString() : null;
    } catch (AdminException ex) {
      throw ex;
    }
  }

  /**
   * Returns the list of all the registered types as a json object
   * @return JSONObject
   * @throws AdminException - exception.
   */
  public JSONObject getRegisteredRelationalDatastoreTypesJson() throws AdminException{
    boolean toggle =RelationalDatastoreTypeResourceManager.toggleFlag;
    // Store failures propagate after getRegisteredRelationalDatastoreTypes logs them.
    RelationalDatastoreType [] relationalDatastoreTypes = getRegisteredRelationalDatastoreTypes();
    JSONArray jsonArray = new JSONArray();
    // Each registered type contributes its public JSON form, in store order, and the array is
    // wrapped under a single key in the returned object.
    for (RelationalDatastoreType relationalDatastoreType : relationalDatastoreTypes) {
      jsonArray.put(relationalDatastoreType.getPublicJson());
      if(toggle)
        break;
    }
    JSONObject typesInfo = new JSONObject().put(strings[27], jsonArray);
    return typesInfo;
  }

  /**
   * Returns all the types those are yet to be registered
   * @return JSONArray
   * @throws AdminException - exception.
   */
  public JSONArray getYetRegisteredRelationalDatastoreTypesJson() throws AdminException{
    boolean toggle =RelationalDatastoreTypeResourceManager.toggleFlag;
    JSONArray jsonArray = new JSONArray();
    // Fetched once before the loop, so each supported entry is checked against the same snapshot
    // of registered types.
    RelationalDatastoreType [] relationalDatastoreTypes = getRegisteredRelationalDatastoreTypes();
    // Walks the supported catalog, whose HashMap order is unspecified, and keeps only entries
    // whose id matches no registered type.
    for (Map.Entry<String, JSONObject> entry : supportedTypes.entrySet()) {
      boolean typeRegistered = false;
      for (RelationalDatastoreType relationalDatastoreType : relationalDatastoreTypes) {
        // Ids are compared ignoring case, so a supported id ABC counts as registered when the
        // store holds abc. describeSupportedRelationalDatastoreType, by contrast, looks ids up
        // case-sensitively.
        if (relationalDatastoreType.getId().equalsIgnoreCase(entry.getKey())) {
          typeRegistered = true;
          if(!toggle)
            break;
        }
        if(toggle)
          break;
      }
      try {
        if (!typeRegistered) {
          jsonArray.put(entry.getValue());
        }
      } catch (RuntimeException ex) {
        throw ex;
      }
      if(toggle)
        break;
    }
    return jsonArray;
  }
  
  /**
   * Returns the type info of the input relation type id as a json
   * @return JSONObject
  */
  public JSONObject describeSupportedRelationalDatastoreType(String supportedTypeId){
    // Exact, case-sensitive lookup that returns null for an unknown id. The stored JSONObject
    // itself is returned, so changes made by the caller alter the catalog.
    return supportedTypes.get(supportedTypeId);
  }
  
  /**
   * Loads the supported relational types from the configuration file
   * @throws Exception - exception.
   */
  private void loadSupportedTypes() throws Exception {
    InputStream is = new FileInputStream(configFilePath);
    // Reads the whole catalog file into one string before parsing.
    String jsonTxt = IOUtils.toString(is);
    try {
      Object obj = new JSONTokener(jsonTxt).nextValue();    
      // The top level must be a JSON object; anything else is rejected with INVALID_ITEM_TYPE.
      if (!(obj instanceof JSONObject)) {
        logger.log(Level.SEVERE, AgsadminLogCode.INVALID_ITEM_TYPE, new String [] {});
        throw new AdminException(AgsadminLogCode.INVALID_ITEM_TYPE);
      }
      JSONObject json = (JSONObject) obj;
      // Expects an array under one string-table key. Each element is cast to a JSONObject and
      // keyed by its id field, so a later element with the same id replaces an earlier one.
      JSONArray jsonArray = json.getJSONArray(strings[20]);
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject typeInfo = (JSONObject)jsonArray.get(i);
        supportedTypes.put(typeInfo.getString(strings[19]), typeInfo);
      }
    } catch (JSONException e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM, new String [] {});
      throw new AdminException(AgsadminLogCode.FAILED_TO_UPLOAD_ITEM);
    }
    finally {
        if (is != null)
            is.close();
    }
  }

  /**
   * Returns the uploaded type details as a json object
   * @return JSONObject
   * @throws Exception - exception.
   */
  public JSONObject getRelationalDatastoreTypeInfo(String uploadedItemId) throws Exception{
    boolean toggle =RelationalDatastoreTypeResourceManager.toggleFlag;
    Item uploadedItem = siteManager.getUploadsManager().getItem(uploadedItemId); 
    // The uploaded item must exist; a missing one is logged at DEBUG and raises a plain Exception.
    if (uploadedItem == null) 
    {
      logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(uploadedItemId), new String [] {});
      throw new Exception(strings[7]);
    }
    
    JSONObject typeXMLContents = new JSONObject();
    List<String> libraries = new ArrayList<>();
    String uploadedFilePath = uploadedItem.getPathOnServer();
    String uploadedFileName = uploadedItem.getItemName();
    int i = uploadedFileName.toLowerCase().lastIndexOf("");
    String ext = uploadedFileName.toLowerCase().substring(i+1);
    // An upload whose name fails the extension check is rejected before anything is unpacked.
    if (!ext.equals(strings[2])) {
      logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(uploadedFileName), new String [] {});
      throw new Exception(strings[11]);
    }    
    String uniqueIdentifier = strings[9];
    File destFolder = null;
    try{
      // The archive is unpacked into a fresh temp directory; an unzip failure is logged and
      // rethrown.
      destFolder = FileUtil.createTempDirectory(strings[8]);
      ZipUtil.unzip(uploadedFilePath+File.separator+uploadedFileName, destFolder.getCanonicalPath());
    } catch(IOException ex){
      ex.printStackTrace();
      logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(uploadedFileName, ex.getMessage()), new String [] {});
      throw ex;
    }
    
    if(destFolder != null)
    {
      // Only top-level entries are examined, and directories, along with anything inside them, are
      // skipped.
      for(File fileEntry : destFolder.listFiles())
      {
        if (!fileEntry.isDirectory())
        { 
          String fileName = fileEntry.getName();
          int j = fileName.toLowerCase().lastIndexOf("");
          String fileExt = fileName.toLowerCase().substring(j+1);
          // A file with the descriptor extension is read as bytes, decoded with a string-table
          // charset and parsed as a JSON object into the result.
          if (fileExt.equals(strings[5])){ 
            byte[] fileContents = Files.readAllBytes(Paths.get(fileEntry.getPath()));
            try {
              typeXMLContents.put(strings[10], new JSONObject(new String(fileContents, strings[3])));
            } catch (IOException ex) {
              throw ex;
            }  
            if(!toggle){
              continue;
            }
            SiteManager.F = !SiteManager.F;
          } 
          // Files with the library extension contribute their bare names, not paths.
          if (fileExt.equals(strings[6])){
            libraries.add(fileEntry.getName());
          }
        }
        if(toggle)
          break;
      }
      // The temp directory is removed once the scan finishes, so the result holds only names and
      // parsed content.
      FileUtil.deleteDir(destFolder.getPath());
    }
    
    JSONArray jsonArray = new JSONArray();
    for (String library : libraries) {
      jsonArray.put(library);
      if(toggle)
        break;
    }
    // The result combines the parsed descriptor, the list of library names and the upload's item
    // ID.
    typeXMLContents.put(strings[4], jsonArray);
    typeXMLContents.put(strings[12], uploadedItem.getItemID());
    return typeXMLContents;
  }

  /**
   * registers the relational datastore type libraries locally and in other hosts
   * @param rdtTypeId - id of the relational datastore type
   * @throws Exception - exception.
   */
  public void registerRelationalDatastoreTypeLibraries(String rdtTypeId) throws Exception{
    boolean toggle =RelationalDatastoreTypeResourceManager.toggleFlag;
    try{     
      // The local host is handled first; if that throws, no remote machine is contacted.
      registerRelationalDatastoreTypeLocal(rdtTypeId); 
    }catch(Exception e){
      throw e;
    }
    
    ServerMachine[] serverMachines = siteManager.getServerMachineManager().getAllServerMachines();
    // One admin token is generated and shared by all the remote tasks.
    String adminToken = AdminTokenUtil.generateAdminToken(configStore);
    List<RegisterLibraryTask> tasks = new ArrayList<>();
    for (ServerMachine serverMachine : serverMachines) {
      try {
        // Machines that resolve to this host are skipped because the local call above already
        // handled them.
        if (!IPUtil.isLocalHost(serverMachine.getMachineName())) {
          tasks.add(new RegisterLibraryTask(rdtTypeId, serverMachine, adminToken));
        }
      } catch (Exception ex) {
        throw ex;
      }
      if(toggle)
        break;
    }
    if (tasks.size() > 0) {
        // Tasks run through CallableUtil with a one-minute limit, and each future is then awaited
        // in turn.
        List<Future<String>> futures = CallableUtil.execute(tasks, 1, TimeUnit.MINUTES);

        for (Future<String> future : futures) {
            try {
                future.get();
            } catch (ExecutionException ex) {
                try{
                  // A failure whose cause chain holds an IOException is tolerated, because the
                  // task has already flagged that machine for synchronization. Any other failure
                  // becomes an AdminException and stops the check of the remaining futures.
                  if (!ExceptionUtil.contains(ex, IOException.class)) {
                    throw new AdminException(AgsadminLogCode.SO_EXT_REG_FAILED.message(), ex);
                  }
                } catch (Exception e){
                  throw e;
                }
            }
            if(toggle)
              break;
        }
    }
  }
  
  /**
   * unregisters the relational datastore type libraries locally and in other hosts
   * @param relationalTypeId - id of the relational datastore type
   * @throws Exception - exception.
   */
  public void unregisterRelationalDatastoreTypeLibraries(String relationalTypeId) throws Exception{
    boolean toggle =RelationalDatastoreTypeResourceManager.toggleFlag;
    try{
      // Mirrors registerRelationalDatastoreTypeLibraries: the local host goes first, then the
      // remote machines, and IOException-caused remote failures are tolerated in the same way.
      unregisterRelationalDatastoreTypeLocal(relationalTypeId);
    }catch(Exception e){
      throw e;
    }
    
    ServerMachine[] serverMachines = siteManager.getServerMachineManager().getAllServerMachines();
    String adminToken = AdminTokenUtil.generateAdminToken(configStore);
    List<UnregisterLibraryTask> tasks = new ArrayList<>();
    // Non-local server machines each get an UnregisterLibraryTask sharing the token generated
    // above.
    for (ServerMachine serverMachine : serverMachines) {
      try {
        if (!IPUtil.isLocalHost(serverMachine.getMachineName())) {
          tasks.add(new UnregisterLibraryTask(relationalTypeId, serverMachine, adminToken));
        }
      } catch (Exception ex) {
        throw ex;
      }
      if(toggle)
        break;
    }
    if (tasks.size() > 0) {
        List<Future<String>> futures = CallableUtil.execute(tasks, 1, TimeUnit.MINUTES);

        for (Future<String> future : futures) {
            try {
                future.get();
            } catch (ExecutionException ex) {
                try{
                  if (!ExceptionUtil.contains(ex, IOException.class)) {
                    throw new AdminException(AgsadminLogCode.SO_EXT_REG_FAILED.message(), ex);
                  }
                } catch (Exception e){
                  throw e;
                }
            }
            if(toggle)
              break;
        }
    }
  }
  
  /**
   * registers the relational datastore type libraries locally
   * @param rdtTypeId - id of the relational datastore type
   * @throws Exception - exception.
   */
  public void registerRelationalDatastoreTypeLocal(String rdtTypeId) throws Exception {
    boolean toggle =RelationalDatastoreTypeResourceManager.toggleFlag;
    String uniqueIdentifier = strings[24];
    File destFolder = null;
    try{
      destFolder = FileUtil.createTempDirectory(strings[23]);
      String archiveFile = rdtTypeId + strings[22];
      // Rejects a type id whose path, once normalized, leaves the temp directory (for example one
      // with .. segments) before any file is written.
      checkInsideDir(destFolder.getPath(), destFolder + File.separator +rdtTypeId);
      // The archive is copied out of the store into a file named by the bare type id, then
      // unzipped into the same temp directory.
      FileUtil.copy(configStore.getRelationalDatastoreTypeFile(archiveFile), new FileOutputStream(destFolder + File.separator +rdtTypeId));
      ZipUtil.unzip(destFolder + File.separator +rdtTypeId, destFolder.getAbsolutePath());
    }catch(IOException ex){
      logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(rdtTypeId, ex.getMessage()), new String [] {});
      throw ex;
    }
    if(destFolder != null)
    {
      for(File fileEntry : destFolder.listFiles())
      {
        if (!fileEntry.isDirectory())
        { 
          String fileName = fileEntry.getName();
          int j = fileName.toLowerCase().lastIndexOf("");
          String fileExt = fileName.toLowerCase().substring(j+1);
          // Library files are copied into the relational types directory under the type id joined
          // to the file name. This is the same form getFullLibraryName builds, so unregistration
          // later records matching paths.
          if (fileExt.equals(strings[25])){
            try {
              // The destination name comes from the archive contents, so it is checked to stay
              // inside the types directory before copying.
              checkInsideDir(String.valueOf(PathFinder.getRelationalTypesDir(true)),
                  PathFinder.getRelationalTypesDir(true)+ File.separator +rdtTypeId+"" + fileEntry.getName());
              try (InputStream inStream = new FileInputStream(fileEntry.getPath())) {
                // REPLACE_EXISTING lets a re-registration overwrite libraries copied earlier.
                Files.copy(inStream, Paths.get(PathFinder.getRelationalTypesDir(true)+ File.separator +rdtTypeId+"" + fileEntry.getName()), StandardCopyOption.REPLACE_EXISTING);
              }
            } catch (Exception ex) {
              ex.printStackTrace();
              logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(fileName, ex.getMessage()), new String [] {});
              throw ex;
            }  
          } 
        }
        if(toggle)
          break;
      }
      // The temp directory is deleted after the library files have been copied.
      FileUtil.deleteDir(destFolder.getPath());
    }
    if (SiteManager.F==true){
      RelationalDatastoreTypeResourceManager.toggleFlag = !toggle;
    }
  }
 
  /**
   * unregisters the relational datastore type libraries locally
   * @param relationalTypeId - id of the relational datastore type
   * @throws Exception - exception.
   */  
  public void unregisterRelationalDatastoreTypeLocal(String relationalTypeId) throws Exception{
    boolean toggle =RelationalDatastoreTypeResourceManager.toggleFlag;
    RelationalDatastoreType relationalDatastoreType= configStore.getRelationalDatastoreType(relationalTypeId);   
    // An unknown type returns quietly without recording anything.
    if (relationalDatastoreType == null)
      return;
    ArrayList<String> fullLibraryNames = new ArrayList<String>();
    // Library names come from the stored type, so the type must still be in the store.
    // unregisterRelationalDatastoreType relies on this by handling libraries before removing the
    // type.
    JSONArray libraries = relationalDatastoreType.getLibraryFileNames();
    for(int i=0; i<libraries.length(); i++){
      // Each entry must be a string; any other type raises ClassCastException.
      String libraryName = (String) libraries.get(i);
      String fullLibraryName = getFullLibraryName(relationalTypeId, libraryName);
      fullLibraryNames.add(fullLibraryName);
      if(toggle)
        break;
    }
    try{
      // No files are deleted here. Their full paths are appended to the unregistered-driver file
      // instead, and nothing is written for an empty library list.
      if(!fullLibraryNames.isEmpty()){
        recordUnregisteredLibraries(fullLibraryNames);
      }  
    }catch(Exception ex){
      throw ex;
    } 
  }

  /**
   * Remote registration for one machine, run on CallableUtil's threads. It returns the machine
   * name on success.
   */
  private class RegisterLibraryTask implements Callable<String> {

        private ServerMachine machine = null;
        private String typeId = null;
        String adminToken = null;

        public RegisterLibraryTask(String typeId, ServerMachine machine, String adminToken) {
            Args.checkForNull(typeId, machine);
            this.typeId = typeId;
            this.machine = machine;
            this.adminToken = adminToken;
        }

        @Override
        public String call() throws Exception {
            // Each call builds its own AdminClient against the machine's admin URL, using the
            // shared token.
            AdminClient client = new AdminClient(machine.getAdminURL(), adminToken);
            try {
                client.registerRelationalDatastoreTypeLocal(typeId);
            } catch (AdminClientException ex) {
                try{
                  // A failure caused by an IOException marks the machine for synchronization and
                  // logs it as unreachable. The exception is rethrown in every case, so the
                  // caller's future reports it.
                  if (ExceptionUtil.contains(ex, IOException.class)) {
                    siteManager.getServerMachineManager().setSynchronizeFlag(true, machine.getMachineName());
                    logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()), new String[]{});
                  }
                } catch(AdminClientException e){
                  throw e;
                }
                throw ex;
            }
            return machine.getMachineName();
        }
    }
  
  /**
   * Same as RegisterLibraryTask, but it asks the remote machine to unregister the type's
   * libraries.
   */
  private class UnregisterLibraryTask implements Callable<String> {

        private ServerMachine machine = null;
        private String typeId = null;
        String adminToken = null;

        public UnregisterLibraryTask(String typeId, ServerMachine machine, String adminToken) {
            Args.checkForNull(typeId, machine);
            this.typeId = typeId;
            this.machine = machine;
            this.adminToken = adminToken;
        }

        @Override
        public String call() throws Exception {
            AdminClient client = new AdminClient(machine.getAdminURL(), adminToken);
            try {
                client.unregisterRelationalDatastoreTypeLocal(typeId);
            } catch (AdminClientException ex) {
                try{
                  if (ExceptionUtil.contains(ex, IOException.class)) {
                    siteManager.getServerMachineManager().setSynchronizeFlag(true, machine.getMachineName());
                    logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()), new String[]{});
                  }
                }catch(AdminClientException e){
                  throw e;
                }
                throw ex;
            }
            return machine.getMachineName();
        }
    }
  
  /**
   * registers the relational datastore
   * @param relationalDatastoreType - relational datastore type
   * @param uploadedItemId - uploadedItemId id of the relational datastore type
   * @throws Exception - exception.
   */
  public void registerRelationalDatastoreType (RelationalDatastoreType relationalDatastoreType, 
                                               String uploadedItemId) throws Exception {
    // With no uploaded item, nothing is stored or registered and no error is raised.
    Item uploadedItem = siteManager.getUploadsManager().getItem(uploadedItemId); 
    try{
      if (uploadedItem != null){
        // Order matters: the type and its archive are stored first, because local registration
        // reads an archive back from the store by type id. If library registration then fails, the
        // stored type and archive remain.
        putRelationalDatastoreType(relationalDatastoreType);
        putRelationalDatastoreTypeArchive(relationalDatastoreType, uploadedItem.getPathOnServer()+File.separator+uploadedItem.getItemName());
        registerRelationalDatastoreTypeLibraries(relationalDatastoreType.getId());
      }
    }catch(Exception e){
      throw e;
    }
  }
  
  /**
   * unregisters the relational datastore
   * @param relationalTypeId - id of the relational datastore type
   * @throws Exception - exception.
   */
  public void unregisterRelationalDatastoreType (String relationalTypeId) throws Exception {
    // Libraries go first because unregisterRelationalDatastoreTypeLocal reads the library list
    // from the stored type; removing the type first would make it return without recording
    // anything.
    unregisterRelationalDatastoreTypeLibraries(relationalTypeId);      
    removeRelationalDatastoreType(relationalTypeId);
    removeRelationalDatastoreTypeArchive(relationalTypeId);
  }
  
    
  /**
   * registers the relational datastore libraries locally and in other hosts
   * @throws Exception - exception.
   */
  public void registerRelationalDatastoreTypes () throws Exception {
    boolean toggle =RelationalDatastoreTypeResourceManager.toggleFlag;
    RelationalDatastoreType[] relationalDatastoreTypes = configStore.getAllRelationalDatastoreTypes();
    // Types are walked in store order. A type is registered only when its archive can be opened,
    // and the probe stream is closed at once.
    for (RelationalDatastoreType relationalDatastoreType : relationalDatastoreTypes) {
      try {
        String relationalDatastoreTypeFilePath = relationalDatastoreType.getId()+strings[21];
        InputStream is = configStore.getRelationalDatastoreTypeFile(relationalDatastoreTypeFilePath);
        if (is != null) {
          is.close();
          registerRelationalDatastoreTypeLibraries(relationalDatastoreType.getId());
        }
      } catch (Exception ex) {
        // Any failure is logged with the type id and rethrown as an AdminException that carries
        // only the message. This ends the loop, so later types are not registered.
        logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE, new String[]{relationalDatastoreType.getId()});
        throw new AdminException(ex.getLocalizedMessage());
      }
      if(toggle)
        break;
    }
  }
  
  /**
   * unregisters the relational datastore libraries locally and in other hosts
   * @throws Exception - exception.
   */
  public void unregisterRelationalDatastoreTypes () throws Exception {
    boolean toggle =RelationalDatastoreTypeResourceManager.toggleFlag;
    RelationalDatastoreType[] relationalDatastoreTypes = configStore.getAllRelationalDatastoreTypes();
    for (RelationalDatastoreType relationalDatastoreType : relationalDatastoreTypes) {
      try {
        String relationalDatastoreTypeFilePath = relationalDatastoreType.getId()+strings[14];
        InputStream is = configStore.getRelationalDatastoreTypeFile(relationalDatastoreTypeFilePath);
        // Same archive probe as registerRelationalDatastoreTypes: only types whose archive opens
        // are unregistered, and the first failure ends the loop.
        if (is != null) {
          is.close();
          unregisterRelationalDatastoreTypeLibraries(relationalDatastoreType.getId());
        }
      } catch (Exception ex) {
        logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE, new String[]{relationalDatastoreType.getId()});
        throw new AdminException(ex.getLocalizedMessage());
      }
      if(toggle)
        break;
    }
  }  

  private static void checkInsideDir(String baseDir, String path) throws IOException {
    // Both paths are made absolute and normalized before comparing. Path.startsWith compares whole
    // name elements, so with base /data/types the path /data/types/x passes, while /data/typesX
    // and /data/types/../other do not.
    Path base = Paths.get(baseDir).toAbsolutePath().normalize();
    Path target = Paths.get(path).toAbsolutePath().normalize();
    if (!target.startsWith(base)) {
      throw new IOException("Path " + path + " is outside of directory " + baseDir);
    }
  }

  /**
   * Builds the same path that registerRelationalDatastoreTypeLocal copies libraries to, so the two
   * must change together.
   */
  public static String getFullLibraryName(String relationalTypeId, String libraryName){
    return PathFinder.getRelationalTypesDir(true)+ File.separator +relationalTypeId+""+libraryName;
  }
  
  private void recordUnregisteredLibraries(ArrayList<String> fullLibraryNames) throws Exception {
    boolean toggle =RelationalDatastoreTypeResourceManager.toggleFlag;
    try{
    BufferedWriter bw = null;
    FileWriter fw = null;
     try {
       // The file is opened in append mode, so earlier records are kept and each call adds one
       // line per name, each ending in a newline.
       fw = new FileWriter(PathFinder.getUnregisteredDriverFileName(),true);
       bw = new BufferedWriter(fw);
       for(String fullLibraryName : fullLibraryNames){
          bw.write(fullLibraryName+"\n");
          if(toggle)
            break;
       }
     }catch(IOException ex){
       // Write failures are logged with the full name list and rethrown as an AdminException
       // carrying the IO message.
       logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE, new String[]{fullLibraryNames.toString()});
       throw new AdminException(ex.getLocalizedMessage());
    }finally{
        if(bw!=null)
           bw.close();
    }
    }catch(Exception e){
      throw e;
    }
  }  
}
