/*
 * Sets up a server site from files in an auto-deploy directory. Folder definitions come from one
 * XML file, and service definitions come from a per-folder XML file whose placeholders are
 * replaced with the site's real directory paths. Metric definitions come from JSON files in a
 * subdirectory. deploy drives the whole run: it notes any existing geometry-server service,
 * creates missing folders, matches each file-defined service against an already registered one,
 * creates or starts it, and then writes its item info. A properties bundle read when the
 * constructor runs can override descriptions, summaries and tags.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.XMLSerializer;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AutoDeployer {
  public final static String FOLDERS_FILE = "";
  public final static String SERVICES_FILE_PREFIX = "";
  public final static String SERVICES_FILE_SUFFIX = "";
  public final static String METRICS_DIR = "";
  public final static String AGSSERVER = "";
  public final static String OUTPUT_DIR = "";
  public final static String VIRTUAL_OUTPUT_DIR = "";
  public final static String JOBS_DIR = "";
  public final static String VIRTUAL_JOBS_DIR = "";
  public final static String INDEX_DIR = "";
  public final static String CACHE_DIR = "";
  public final static String VIRTUAL_CACHE_DIR = "";
  public final static String SUBS_PROP_PREFIX = "";
  public final static String SUBS_PROP_SUFFIX = "";
  private String autoDeployDir = null;
  /**
   * Each instance builds its own logger from the default log home, etc and stats directories.
   */
  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  /**
   * The file names, bundle keys, element names and messages used below are read from this array by
   * index, so changing the order of entries changes what each call site receives.
   */
  private static final String[] STRINGS;

  static {
    // decode applies this key cyclically: character i of an entry is combined with key[i % 5], so
    // characters 0 and 5 both use the first value.
    int[] key = { 48, 96, 63, 83, 6 };
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", ""
    };
    // Each entry is decoded once, at class load, into the same index it had in the encoded array.
    STRINGS = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      STRINGS[i] = decode(encoded[i], key);
    }
  }

  // Strings are stored XOR-masked with a five-value repeating key.
  private static String decode(String text, int[] key) {
    // Because the key index wraps with i % 5, a ten-character entry uses each key value exactly
    // twice; intern makes equal decoded strings share one instance.
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ key[i % 5]);
    }
    return new String(chars).intern();
  }

  /**
   * Rejects a null path before storing anything, then loads the bundle at once, so the directory
   * must exist with its bundle file before construction for overrides to apply.
   */
  public AutoDeployer(String _autoDeployDirPath)
  {
    Args.checkForNull(_autoDeployDirPath);
    this.autoDeployDir = _autoDeployDirPath;

    // The bundle field is static, so the bundle loaded by the most recently constructed instance
    // is seen by all instances; a null result turns off every bundle lookup in loadFolders,
    // loadServices and getItemInfoFromResourceBundle.
    resourceBundle = getResourceBundle(this.autoDeployDir + File.separator + STRINGS[7]);
  }
  /**
   * Returns one qualified name per service read from the files: root-folder services come after
   * all other folders, in file order within each folder. Any exception is printed, logged at debug
   * level and rethrown wrapped in AdminException.
   */
  public List<FQServiceName> deploy(String _clusterID) throws AdminException {
    InputStream fis = null;
    try
    {
      String geomServerFolderName = null;
      String geomServerName = null;
      Service geomService = null;

      // The option is set only when an operation context is active; without one, deployment
      // proceeds unchanged.
      AdminOperationContext ctx = AdminOperationContextManager.getContext();
      if (ctx != null) {
        ctx.setOption(STRINGS[15], STRINGS[8]);
      }

      ConfigStore store = SiteManager.getInstance().getConfigStore();

      // Scans every stored folder. If several geometry-server services exist, the last one scanned
      // wins, because each match overwrites all three variables.
      Folder[] folders = store.getAllFolders();
      for (Folder fld : folders) {
        Service[] servicesInFolder = store.getAllServices(fld.getName());
        for (Service svc : servicesInFolder) {
          if (svc.getType().equals(GISServiceTypes.GeometryServer.toString()))
          {
            geomServerFolderName = fld.getName();
            geomServerName = svc.getName();
            geomService = svc;
          }
        }
      }

      List fqNamesForNewServices = new ArrayList();

      ServiceManager sMgr = SiteManager.getInstance().getServiceManager();

      // The folder returned for the empty name is appended, so the root folder's services file is
      // processed after the folders listed in the folders file.
      List folders2 = new ArrayList(Arrays.asList(loadFolders()));
      folders2.add(sMgr.getFolder(""));
      for (Iterator folderIter = folders2.iterator(); folderIter.hasNext(); ) { Folder fld = (Folder)folderIter.next();
        String folderName = fld.getName();
        // Only folders that do not yet exist are created; existing folders keep their current
        // settings.
        if (sMgr.getFolder(folderName) == null)
        {
          sMgr.createFolder(fld);
        }

        // Services come back keyed by name in file order, which decides the order of creation and
        // of the returned list.
        Map svcs = loadServices(fld.getName());
        for (Iterator svcIter = svcs.values().iterator(); svcIter.hasNext(); ) { Service svc = (Service)svcIter.next();
          Service aService = null;
          String svcName = svc.getName();
          String svcType = svc.getType();
          String folder = fld.getName();
          // A file geometry-server definition is matched to the one found earlier in any folder,
          // and that service's folder and name replace the file's. Other types are matched only by
          // the exact folder, name and type.
          if (svcType.equals(GISServiceTypes.GeometryServer.toString())) {
            if (geomService != null) {
              aService = geomService;
              folder = geomServerFolderName;
              svcName = geomServerName;
            }
          }
          else
          {
            aService = sMgr.getService(folder, svcName, svcType);
          }
          // For an already registered service, its current item info is copied onto it, its
          // properties are merged into the file definition, and the file definition takes over its
          // cluster.
          if (aService != null)
          {
            Map map = ServiceItemInfo.toMap(SiteManager.getInstance().getServiceManager().getServiceItemInfo(folder, svcName, svc.getType()));

            aService.setItemInfoDescription((String)map.get(STRINGS[13]));
            aService.setItemInfoSummary((String)map.get(STRINGS[9]));
            aService.setItemInfoTags(Arrays.asList(((String)map.get(STRINGS[17])).split("")));
            aService.setItemInfoAccessInformation((String)map.get(STRINGS[11]));
            aService.setItemInfoThumbnailFile((String)map.get(STRINGS[10]));

            svc.mergeServiceProperties(aService);
            svc.setClusterName(aService.getClusterName());

            // For the type named by STRINGS[16], the existing service is edited in place with a
            // resolved cluster; any other existing service is deleted here so that it can be
            // created again below.
            if (svc.getType().equalsIgnoreCase(STRINGS[16])) {
              svc.setClusterName(resolveClusterName(svc.getClusterName(), _clusterID));
              sMgr.editService(folder, svc);
            }
            else
            {
              List tlist = new ArrayList();
              tlist.add(new FQServiceName(folder, svcName, svcType));
              sMgr.deleteServicesEx(tlist, false);
            }
          }
          // Every service gets a cluster that exists where possible, including new ones; see
          // resolveClusterName for the order of preference.
          svc.setClusterName(resolveClusterName(svc.getClusterName(), _clusterID));

          // Pooling limits are copied only to listed managed services that are defined in the same
          // file; names not found there are ignored. Services earlier in the file have already
          // been created by this point, so only later ones receive the copied values at creation.
          if (svc.isManagedServiceAvailable()) {
            JSONArray managedSvcs = svc.getManagedServices();
            for (int ii = 0; ii < managedSvcs.length(); ii++) {
              String mSvcName = managedSvcs.getString(ii);
              if (svcs.containsKey(mSvcName)) {
                Service managedService = (Service)svcs.get(mSvcName);
                managedService.setMaxInstancesPerNode(svc.getMaxInstancesPerNode());
                managedService.setMinInstancesPerNode(svc.getMinInstancesPerNode());
                managedService.setMaxWaitTime(svc.getMaxWaitTime());
                managedService.setMaxIdleTime(svc.getMaxIdleTime());
                managedService.setMaxUsageTime(svc.getMaxUsageTime());
              }
            }

          }

          // A service is started on creation only when its configured state is STARTED.
          boolean start = svc.getConfiguredState() == State.STARTED;

          // For the type named by STRINGS[14], an existing service is not recreated; it is only
          // started when configured to start. Every other type is created here.
          if (svc.getType().equalsIgnoreCase(STRINGS[14])) {
            if (aService == null) {
              sMgr.createService(folder, svc, start);
            } else if (start) {
              ArrayList tlist = new ArrayList();
              tlist.add(new FQServiceName(folder, svcName, svcType));
              sMgr.startServices(tlist);
            }

          }
          else
          {
            sMgr.createService(folder, svc, start);
          }

          // The name is recorded even when the service was only started and not created.
          fqNamesForNewServices.add(new FQServiceName(folder, svcName, svcType));

          String itemInfo = buildItemInfoJson(folder, svc, aService);
          if (itemInfo != null) {
            ServiceItemInfo sii = new ServiceItemInfo(itemInfo);
            String thumbnail = svc.getItemInfoThumbnailFile();
            if (thumbnail != null) {
              sii.setThumbnailFilename(thumbnail);
              // The thumbnail is looked up under a per-service subdirectory named from the service
              // name and type, using only the base name of the configured value. For example, a
              // configured "img/a.png" is read as "a.png".
              String thumbnailFile = this.autoDeployDir + File.separator + STRINGS[12] + File.separator + svc
                .getName() + "" + svc
                .getType() + File.separator + new File(thumbnail).getName();
              File fFile = new File(thumbnailFile);
              // When the file is missing, only the thumbnail file name is sent, with no image
              // data.
              if (fFile.exists()) {
                fis = new FileInputStream(fFile);
                sii.setThumbnailData(fis);
                sii.setThumbnailFilename(fFile.getName());
              }
            }

            sMgr.updateServiceItemInfo(folder, svc.getName(), svc.getType(), sii);
            if (fis != null) {
              fis.close();
            }

          }

        }

      }

      // Metrics are stored only after all services, and only if the metrics path exists and is a
      // directory.
      String metricsStore = this.autoDeployDir + File.separator + STRINGS[18];
      File mFile = new File(metricsStore);
      if ((mFile.exists()) && (mFile.isDirectory())) {
        Metric[] metrics = getAllMetrics(metricsStore);
        for (Metric metric : metrics) {
          store.putMetric(metric);
        }
      }
      return fqNamesForNewServices;
    } catch (Exception e) {
      e.printStackTrace();
      this.logger.debug(e);
      throw new AdminException(e);
    } finally {
      if (fis != null)
        try {
          fis.close();
        }
        catch (IOException ex)
        {
        }
    }
  }

  /**
   * Reads only the top level of the directory, through SuffixFileFilter. Empty files and files
   * that do not parse as a metric are skipped without notice; a null listing yields an empty
   * array.
   */
  public Metric[] getAllMetrics(String _metricsStoreDirPath) throws AdminException
  {
    try
    {
      List tmp = new ArrayList();

      String[] metricsFiles = new File(_metricsStoreDirPath).list(new SuffixFileFilter());
      if (metricsFiles != null) {
        for (String metricFile : metricsFiles) {

          String content = FileUtil.readFileAsString(_metricsStoreDirPath + File.separator + metricFile);

          if ((content != null) && (!content.isEmpty())) {
            try
            {
              Metric m = Metric.fromJSONString(content);
              tmp.add(m);
            }
            catch (Exception ex)
            {
            }
          }
        }
      }
      return (Metric[])tmp.toArray(new Metric[0]);
    }
    catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Preference order: the service's own cluster if it exists, then the provided cluster if it
   * exists, then the first cluster listed. If there are no clusters, the provided name is returned
   * even though no such cluster exists. Example: own "A" and provided "B" both missing, clusters
   * [C, D], result "C".
   */
  private String resolveClusterName(String serviceClusterName, String providedClusterName) throws Exception
  {
    String clusterName = null;
    ClusterManager cMgr = SiteManager.getInstance().getClusterManager();

    if (cMgr.getCluster(serviceClusterName) != null)
      clusterName = serviceClusterName;
    else if (cMgr.getCluster(providedClusterName) != null)
      clusterName = providedClusterName;
    else {
      Cluster[] clusters = cMgr.getAllClusters();
      clusterName = clusters != null ? clusters.length > 0 ? clusters[0].getClusterInfo().getClusterName() : providedClusterName : providedClusterName;
    }

    return clusterName;
  }

  /**
   * A missing file, an unparsable document or a query that does not yield a node set all give an
   * empty array rather than an error.
   */
  private Folder[] loadFolders() throws Exception {
    Folder[] returnFolders = new Folder[0];
    String foldersFilePath = this.autoDeployDir + File.separator + STRINGS[38];

    File foldersFile = new File(foldersFilePath);
    if (!foldersFile.exists()) {
      return returnFolders;
    }
    Document xmlFile = XMLUtil.openXMLDocument(foldersFilePath);

    if (xmlFile == null) {
      return returnFolders;
    }
    XPathQueryBuilder queryBuilder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);

    queryBuilder.addElement(STRINGS[40]);
    queryBuilder.addElement(STRINGS[41]);

    String xPath = queryBuilder.toXPath();
    Object retNodes = XMLUtil.runXPathQuery(xPath, xmlFile, XPathConstants.NODESET);

    if ((retNodes == null) || (!(retNodes instanceof NodeList))) {
      return returnFolders;
    }
    NodeList n = (NodeList)retNodes;
    returnFolders = new Folder[n.getLength()];
    for (int i = 0; i < n.getLength(); i++) {
      returnFolders[i] = XMLSerializer.xmlToFolder((Element)n.item(i));
      if (this.resourceBundle != null) {
        // The bundle key is the folder name wrapped in a fixed prefix and suffix; the description
        // is replaced only when that key is present.
        String name = STRINGS[42] + returnFolders[i].getName() + STRINGS[39];
        String description = this.resourceBundle.containsKey(name) ? this.resourceBundle.getString(name) : null;
        if (description != null) {
          returnFolders[i].setDescription(description);
        }
      }
    }
    return returnFolders;
  }

  /**
   * Returns an empty map when the file is missing, cannot be parsed or yields no node set.
   */
  private Map<String, Service> loadServices(String folderName) throws Exception
  {

    String serviceFilePath = buildServicesFilePath(folderName);
    File serviceFile = new File(serviceFilePath);
    if (!serviceFile.exists()) {
      return new LinkedHashMap();
    }
    String serviceFileContent = FileUtil.readFileAsString(serviceFilePath);
    // Placeholders are replaced in the raw text before parsing, so directory paths are inserted
    // into the XML exactly as returned.
    serviceFileContent = resolvePlaceholders(serviceFileContent);


    InputStream is = StreamUtil.convertToStream(serviceFileContent);
    Document xmlFile = XMLUtil.openXMLDocument(is);

    if (xmlFile == null) {
      return new LinkedHashMap();
    }

    XPathQueryBuilder queryBuilder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);

    queryBuilder.addElement(STRINGS[35]);
    queryBuilder.addElement(STRINGS[36]);

    String xPath = queryBuilder.toXPath();
    Object retNodes = XMLUtil.runXPathQuery(xPath, xmlFile, XPathConstants.NODESET);

    if ((retNodes == null) || (!(retNodes instanceof NodeList))) {
      return new LinkedHashMap();
    }

    NodeList n = (NodeList)retNodes;

    Map retSvcs = new LinkedHashMap();
    for (int i = 0; i < n.getLength(); i++) {
      Service s = XMLSerializer.xmlToService((Element)n.item(i));
      if ((this.resourceBundle != null) ) {
        String description = lookupBundleDescription(folderName, s.getName());
        // A bundle description replaces the file's only when it is non-empty.
        if (description != null && description.length() > 0) {
          s.setDescription(description);
        }
      }
      // With duplicate service names, the later definition replaces the earlier value but keeps
      // the earlier position in the map.
      retSvcs.put(s.getName(), s);
    }
    return retSvcs;
  }

  /**
   * The key is a prefix, the folder (a null or empty folder adds nothing), the name and a suffix.
   * A missing key makes getString throw; that is logged at debug level and null is returned.
   */
  private String lookupBundleDescription(String _folder, String _name)
  {
    String description = null;
    try {
      String name = STRINGS[6] + (
        _folder == null ? "" : _folder.equals("") ? "" : _folder + "") + _name + "";

      description = this.resourceBundle.getString(name + STRINGS[5]);
    }
    catch (Exception ex)
    {
      this.logger.debug(ex.getLocalizedMessage());
    }
    return description;
  }

  /**
   * Every directory lookup runs even when its placeholder is absent, so a site lacking an output,
   * jobs, index or cache directory makes this throw and aborts deploy. Each replace substitutes
   * all occurrences, and the home directory is substituted first.
   */
  private String resolvePlaceholders(String serviceFileContent) throws Exception {
    String agsHomeSubsPrefix = STRINGS[45];

    if (serviceFileContent.contains(agsHomeSubsPrefix)) {
      serviceFileContent = serviceFileContent.replace(agsHomeSubsPrefix, PathFinder.getArcGISHomeDir());
    }

    ServerDirectory outputDir = getOutputDirectory();
    String outputDirPathProp = STRINGS[51];
    if (serviceFileContent.contains(outputDirPathProp)) {
      serviceFileContent = serviceFileContent.replace(outputDirPathProp, outputDir.getDirectoryPath());
    }
    String virtDirPathProp = STRINGS[47];
    if (serviceFileContent.contains(virtDirPathProp)) {
      serviceFileContent = serviceFileContent.replace(virtDirPathProp, outputDir.getVirtualPath());
    }
    ServerDirectory jobsDir = getJobsDirectory();
    String jobsDirPathProp = STRINGS[46];
    if (serviceFileContent.contains(jobsDirPathProp)) {
      serviceFileContent = serviceFileContent.replace(jobsDirPathProp, jobsDir.getDirectoryPath());
    }
    String virtJobsDirPathProp = STRINGS[48];
    if (serviceFileContent.contains(virtJobsDirPathProp)) {
      serviceFileContent = serviceFileContent.replace(virtJobsDirPathProp, jobsDir.getVirtualPath());
    }
    ServerDirectory indexDir = getIndexDirectory();
    String indexPathProp = STRINGS[49];
    if (serviceFileContent.contains(indexPathProp)) {
      serviceFileContent = serviceFileContent.replace(indexPathProp, indexDir.getDirectoryPath());
    }
    ServerDirectory cacheDir = getCacheDirectory();
    String cachePathProp = STRINGS[50];
    if (serviceFileContent.contains(cachePathProp)) {
      serviceFileContent = serviceFileContent.replace(cachePathProp, cacheDir.getDirectoryPath());
    }
    String virtCachePathProp = STRINGS[44];
    if (serviceFileContent.contains(virtCachePathProp)) {
      serviceFileContent = serviceFileContent.replace(virtCachePathProp, cacheDir.getVirtualPath());
    }

    return serviceFileContent;
  }

  private ServerDirectory getCacheDirectory()
    throws Exception
  {
    // When several cache directories are registered, only the first returned is used; the three
    // lookups below follow the same rule.
    ServerDirectory[] cacheDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.CACHE);

    if (cacheDirs.length == 0) {
      throw new Exception(STRINGS[2]);
    }
    return cacheDirs[0];
  }

  private ServerDirectory getIndexDirectory() throws Exception {
    ServerDirectory[] indexDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.INDEX);

    if (indexDirs.length == 0) {
      throw new Exception(STRINGS[4]);
    }
    return indexDirs[0];
  }

  private ServerDirectory getOutputDirectory() throws Exception {
    ServerDirectory[] outputDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.OUTPUT);

    if (outputDirs.length == 0) {
      throw new Exception(STRINGS[37]);
    }
    return outputDirs[0];
  }

  private ServerDirectory getJobsDirectory() throws Exception {
    ServerDirectory[] jobsDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.JOBS);

    if (jobsDirs.length == 0) {
      throw new Exception(STRINGS[43]);
    }
    return jobsDirs[0];
  }

  /**
   * A blank folder name gives the root file name, prefix plus suffix; otherwise the folder name is
   * inserted between them.
   */
  private String buildServicesFilePath(String folderName) throws Exception {
    String fName = "";
    if (isBlank(folderName)) {
      folderName = "";
    }
    else {
      fName = fName + folderName + "";
    }

    return this.autoDeployDir + File.separator + STRINGS[1] + fName + STRINGS[0];
  }

  /**
   * Null or empty strings count as blank.
   */
  private boolean isBlank(String aString) {
    if ((aString == null) || (aString.length() == 0) || (aString.equalsIgnoreCase("")))
      return true;
    return false;
  }

  /**
   * getString throws for a missing key, and the catch then returns null. Bundle item info is
   * therefore used only when the description, summary and tags keys are all present. Empty
   * description or summary values fall back to the service description.
   */
  public String getItemInfoFromResourceBundle(String folder, Service s) {
    try
    {
      if (this.resourceBundle == null) {
        return null;
      }
      String name = STRINGS[27] + (
        folder == null ? "" : folder.equals("") ? "" : folder + "") + s.getName() + "" + STRINGS[26];

      JSONObject jobj = new JSONObject();
      String description = this.resourceBundle.getString(name + STRINGS[24]);

      if ((description == null) || (description.length() == 0))
        description = s.getDescription();
      jobj.putOpt(STRINGS[32], description);

      String summary = this.resourceBundle.getString(name + STRINGS[31]);

      if ((summary == null) || (summary.length() == 0)) {
        summary = s.getDescription();
      }
      jobj.putOpt(STRINGS[25], summary);

      String tags = this.resourceBundle.getString(name + STRINGS[28]);

      // Non-empty bundle tags become the tag array; otherwise the service's own tags are used, led
      // by an extra entry made from the service name, and stored under the key in STRINGS[34].
      if ((tags != null) && (tags.length() > 0)) {
        String[] tagsList = tags.split("");
        if ((tagsList != null) && (tagsList.length > 0)) {
          JSONArray jArr = new JSONArray();
          for (String tag : tagsList) {
            jArr.put(tag);
          }
          jobj.put(STRINGS[29], jArr);
        }
      }

      if ((tags == null) || (tags.length() <= 0)) {
        List<String> tagsList = s.getItemInfoTags();
        if ((tagsList != null) && (tagsList.size() > 0)) {
          JSONArray jArr = new JSONArray();
          jArr.put(s.getName() + STRINGS[33]);
          for (String tag : tagsList) {
            jArr.put(tag);
          }
          jobj.put(STRINGS[34], jArr);
        }
      }

      String thumbnail = s.getItemInfoThumbnailFile();

      jobj.putOpt(STRINGS[30], thumbnail);

      return jobj.toString();
    }
    catch (Exception ex)
    {
      this.logger.debug(ex.getLocalizedMessage());
    }return null;
  }

  /**
   * The bundle is consulted only for services that did not exist before (aService null).
   * Otherwise, or when the bundle gives nothing, the JSON is built from the file service's item
   * info, with empty description and summary falling back to its description.
   */
  private String buildItemInfoJson(String folder, Service fSvc, Service aService)
  {
    if (aService == null) {
      String itemInfo = getItemInfoFromResourceBundle(folder, fSvc);
      if (itemInfo != null) {
        return itemInfo;
      }
    }

    JSONObject jobj = new JSONObject();

    String description = fSvc.getItemInfoDescription();
    if ((description == null) || (description.length() == 0)) {
      description = fSvc.getDescription();
    }
    jobj.putOpt(STRINGS[20], description);

    String summary = fSvc.getItemInfoSummary();
    if ((summary == null) || (summary.length() == 0)) {
      summary = fSvc.getDescription();
    }
    jobj.putOpt(STRINGS[19], summary);

    List<String> tags = fSvc.getItemInfoTags();
    JSONArray jArr = new JSONArray();
    if ((tags != null) && (tags.size() > 0)) {
      for (String tag : tags) {
        jArr.put(tag);
      }
      jobj.put(STRINGS[21], jArr);

      String thumbnail = fSvc.getItemInfoThumbnailFile();

      jobj.putOpt(STRINGS[23], thumbnail);

      return jobj.toString();
    }
    // A service with no tags still gets one: its name followed by STRINGS[22].
    jArr.put(fSvc.getName() + STRINGS[22]);

    jobj.put(STRINGS[21], jArr);

    String thumbnail = fSvc.getItemInfoThumbnailFile();

    jobj.putOpt(STRINGS[23], thumbnail);

    return jobj.toString();
  }

  private static ResourceBundle resourceBundle;
  /**
   * Any failure, including no bundle being found for any candidate locale, is logged at debug
   * level and yields null.
   */
  public ResourceBundle getResourceBundle(String filepath) {
    ResourceBundle bundle = null;
    try {
      bundle = ResourceBundle.getBundle(STRINGS[3], new ResourceControl());

    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
    }

    return bundle;
  }

  /**
   * As an inner class, it reads the enclosing instance's autoDeployDir, so bundles are loaded from
   * that directory instead of the class path.
   */
  public class ResourceControl extends ResourceBundle.Control {
    /**
     * Decoded once with its own key; index 0 is the resource file suffix, 1 the only accepted
     * format and 2 the charset name.
     */
    private static final String[] BUNDLE_STRINGS = decodeAll(new int[] { 18, 71, 84, 108, 107 });

    private static String[] decodeAll(int[] key) {
      return new String[] { decode("", key), decode("", key), decode("", key) };
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale,
        String format, ClassLoader loader, boolean reload)
        throws IllegalAccessException, InstantiationException,
        IOException {
      ResourceBundle bundle = null;
      // Returning null for other formats makes ResourceBundle.getBundle try the next format or
      // candidate locale.
      if(!format.equals(BUNDLE_STRINGS[1]))
        return null;
      // toBundleName adds the locale suffix, and only the text after the last dot is kept. For
      // example, "a.b.c" with a French locale gives "a.b.c_fr", and then "c_fr".
      String bundleName = toBundleName(baseName, locale);


     int lastIndexOf = bundleName
          .lastIndexOf('.');
      if(lastIndexOf!= -1)
        bundleName = bundleName.substring(lastIndexOf+1);

    String resourceName = this.toResourceName(bundleName, BUNDLE_STRINGS[0]);
    InputStreamReader isr = null;
    FileInputStream fin = null;
      try {
        // The file is read straight from the auto-deploy directory; when it is not a regular file,
        // null is returned for this candidate.
        File f = new File(autoDeployDir, resourceName);
         if(f.isFile()){
           fin = new FileInputStream(f);
           isr = new  InputStreamReader(fin,Charset.forName(BUNDLE_STRINGS[2]));
           bundle = new PropertyResourceBundle(isr);
         }
      } finally {
        // Closes the reader before the stream; any exception while closing is only logged.
        try{
          isr.close();
          fin.close();
        }
        catch(Exception ex){
          logger.debug(ex.getLocalizedMessage());
        }    
      }

      return bundle;
    }
  }
  /**
   * Matches on the lower-cased file name, so only a lower-case suffix can match, and then
   * regardless of the file's own case.
   */
  private class SuffixFileFilter implements FilenameFilter
  {
    private static final String suffix = decode("", new int[] { 1, 86, 115, 49, 47 });

    private SuffixFileFilter()
    {
    }

    @Override
    public boolean accept(File dir, String name)
    {
      if (name.toLowerCase().endsWith(suffix)) {
        return true;
      }
      return false;
    }
  }
}
