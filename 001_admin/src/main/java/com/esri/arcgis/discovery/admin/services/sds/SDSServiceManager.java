package com.esri.arcgis.discovery.admin.services.sds;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.cache.CacheHelper;
import com.esri.arcgis.discovery.util.cache.InMemoryCache;
import com.esri.sds.core.util.EnvironmentManager;
import com.esri.sds.core.util.LicensedServer;
import com.esri.sds.core.util.ServiceManager;
import com.esri.sds.util.JavaSDSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDSServiceManager implements ServiceManager, EnvironmentManager {

    private static class Holder {
        private static final SDSServiceManager instance = new SDSServiceManager();
    }

    public static SDSServiceManager getInstance() {
        return Holder.instance;
    }
    private ConfigStore configStore;
    protected Logger logger;
    private static CacheHelper cacheHelper;
    public static final String KEY_DELIMITER = "", SERVICE_TYPE = "", FOLDER_NAME = "";
    private static final String messages[];

    private SDSServiceManager() {
        logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
    }

    public void initialize(ConfigStore configStore) {
        this.configStore = configStore;
    }

    @Override
    public void clearCache(String tid) throws Exception {
        logger.debug(messages[0]);
        cacheHelper.getCache().clearAll();
    }

    @Override
    public void clearServiceCache(String tid, String serviceName) throws Exception {
        logger.debug(messages[8] + serviceName);
        cacheHelper.getCache().clear(joinKey(null, stripPrefix(serviceName)));
        cacheHelper.getCache().clear(joinKey(tid, stripPrefix(serviceName)));
    }

    @Override
    public JSONObject getServices(String tid) throws Exception {
        return null;
    }

    @Override
    public JSONObject getService(String tid, final String name) throws Exception {

        // Calculate the cache key
        String cacheKey = joinKey(tid, stripPrefix(name));

        // Attempt to find in cache ... or load
        return (JSONObject) cacheHelper.passThruCache(cacheKey, new Callable<JSONObject>() {

            @Override
            public JSONObject call() throws Exception {
                return fetchService(name);
            }

        });
    }

    private JSONObject fetchService(String name) throws Exception {
        JSONObject service = null;
        // Get the service by its name
        Service agsService = getAGSService(name);

        // Perform checks if found
        if (agsService != null) {

            // Get the service's JSON properties
            com.esri.arcgis.discovery.json.JSONObject jsonService = agsService.getJsonProperties();

            if (jsonService != null) {

                // Create the org.json object
                service = toOrgJson(jsonService);
                try {

                    // Fill in the portal item id if the key is missing
                    if (!service.has(messages[2])) {
                        setPortalItemId(service, agsService);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        }

        // Log message
        logger.debug(messages[1] + name);
        return service;
    }

    @Override
    public void storeService(String tid, JSONObject sds_service_json) throws Exception {
        // Get the nested service JSON
        JSONObject inner_json = sds_service_json.getJSONObject(messages[13]);

        // Does the service already exist?
        Service ags_service = getAGSService(inner_json.getString(messages[11]));

        // If not ...
        if (ags_service == null) {

            // Create a new service
            ags_service = new Service(new ServiceTypeInfo(messages[14]));
        }
        try {
            // Copy the service's portal item id into the JSON
            setPortalItemId(sds_service_json, ags_service);

            // Set the service properties - SDS -> Esri
            ags_service.setJSONProperties(toEsriJson(sds_service_json));

            // Set the state to started
            ags_service.setConfiguredState(State.STARTED);

            // Store the service
            configStore.putService(messages[12], ags_service);

            // Cache the stored JSON
            cacheHelper.getCache().put(joinKey(tid, stripPrefix(
                    inner_json.getString(messages[16]))), sds_service_json);

            // Log a message about what we stored
            logger.debug(messages[15] + ags_service.getName());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Using the given service, set the portal item id on the JSON and on each of its nested objects.
     * @param _service the JSON to update
     * @param s the service holding the portal item id
     */
    private void setPortalItemId(JSONObject _service, Service s) {

        // Read the id from the service
        String pid = s.getPortalItemId();

        // If not set ...
        if (pid == null || pid.isEmpty()) {
            return;
        }

        // Top-level attribute
        _service.put(messages[4], pid);

        // Each nested object gets the id too
        JSONObject nested = _service.getJSONObject(messages[3]);

        Iterator iter = nested.keys();

        while (iter.hasNext()) {
            nested.getJSONObject((String) iter.next()).put(messages[5], pid);
        }
    }

    /**
     * Utility for getting the AGS Service from the config store using the service name
     * @param agsServiceName the service name, possibly prefixed
     * @return the stored service, or null if none
     * @throws com.esri.arcgis.discovery.admin.AdminException
     */
    protected Service getAGSService(String agsServiceName) throws AdminException {
        return configStore.getService(messages[7],
                stripPrefix(agsServiceName), messages[6]);
    }

    /**
     * Strips the prefix from the service name, if present.
     * @param serviceName the service name
     * @return the name without the prefix
     */
    private String stripPrefix(String serviceName) {
        // If the service starts with the prefix
        if (serviceName.startsWith(messages[9])) {
            return serviceName.substring(messages[10].length() + 1);
        }
        return serviceName;
    }

    /**
     * Joins the given keys together using the default delimiter.
     * @param key the key parts
     * @return the joined key
     */
    private String joinKey(String... key) {
        return StringUtils.join(key, KEY_DELIMITER);
    }

    @Override
    public void deleteService(String tid, String serviceName) throws Exception {
    }

    @Override
    public void updateService(String tid, JSONObject service) throws Exception {
    }

    @Override
    public void editService(String tid, String serviceName, JSONObject sds_service_json) throws Exception {
        // Get the nested service JSON
        JSONObject inner_json = sds_service_json.getJSONObject(messages[22]);

        // Does the service already exist?
        Service ags_service = getAGSService(inner_json.getString(messages[20]));
        try {
            if (ags_service == null) {
                throw new JavaSDSException(
                        AgsadminLogCode.NO_SVC_IN_FOLDER.params(serviceName, messages[24], messages[18]).message());
            }

            // Set the service properties - SDS -> Esri
            ags_service.setJSONProperties(toEsriJson(sds_service_json));

            // Store the service
            configStore.putService(messages[23], ags_service);

            // Cache the stored JSON
            cacheHelper.getCache().put(joinKey(tid, stripPrefix(
                    inner_json.getString(messages[19]))), sds_service_json);

            logger.debug(messages[21] + serviceName);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void deleteServices(String tid) throws Exception {
    }

    @Override
    public boolean servicesRepositoryAvailable() throws Exception {
        return false;
    }

    @Override
    public boolean isCorrectServicesRepository(String tid, String sdsVersion,
            String servicesRepoPath, String sdsDataPath) throws Exception {
        return false;
    }

    @Override
    public void createEmptyServicesRepository() throws Exception {
    }

    @Override
    public void storeSDSVersion(String tid, String sdsVersion, String servicesRepoLocation, String sdsDataLocation) throws Exception {
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public LicensedServer storeLicensedServer(String tenantId) throws Exception {
        return null;
    }

    @Override
    public LicensedServer getLicensedServer() throws Exception {
        return null;
    }

    @Override
    public LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception {
        return null;
    }

    @Override
    public void createDatasourceMapping(String tid, String datasetName, String connectionXML,
            String logicalPath) throws Exception {
    }

    @Override
    public int deleteDatasourceMapping(String tid, String datasetName, String logicalPath) throws Exception {
        return 0;
    }

    @Override
    public JSONArray getDatasourceMappings() throws Exception {
        return null;
    }

    @Override
    public String getDatasource(String tid, String datasetName, String logicalPath) throws Exception {
        return null;
    }

    /**
     * Converts the given JSON object from SDS (org.json) -> AGS
     * @param o the org.json object
     * @return the Esri JSON object
     */
    private com.esri.arcgis.discovery.json.JSONObject toEsriJson(JSONObject o) {
        return new com.esri.arcgis.discovery.json.JSONObject(o.toString());
    }

    /**
     * Converts the given JSON object from AGS -> SDS (org.json)
     * @param o the Esri JSON object
     * @return the org.json object
     */
    private JSONObject toOrgJson(com.esri.arcgis.discovery.json.JSONObject o) {
        return new JSONObject(o.toString());
    }

    @Override
    public InputStream getUploadedItemAsStream(String itemId) throws Exception {
        Item item = com.esri.arcgis.discovery.admin.SiteManager.getInstance().getUploadsManager().getItem(itemId);
        // Convert if exists
        try {
            if (item == null) {
                return null;
            } else {
                return new FileInputStream(item.getPathOnServer() + File.separator + item.getItemName());
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public JSONObject getUploadedItemInfo(String itemId) throws Exception {

        Item item = com.esri.arcgis.discovery.admin.SiteManager.getInstance().getUploadsManager().getItem(itemId);
        // Convert if exists
        try {
            if (item == null) {
                return null;
            } else {
                // Get the physical location
                String loc = item.getPathOnServer() + File.separator + item.getItemName();

                // Create a file from it
                File file = new File(loc);

                // Set the size in bytes to the return JSON
                long size = file.length();
                JSONObject itemInfo = new JSONObject(Item.toJSON(item).toString());
                itemInfo.put(messages[17], size);
                return itemInfo;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    static {
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        String[] objects = new String[25];

        for (int index = 0; index < objects.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            int i1 = 0;
            // Each character is XOR-ed with a repeating five-value key
            while (i1 < charArray.length) {
                char c = charArray[i1];

                char mask;

                switch (i1 % 5) {
                    case 0:
                        mask = 59;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 31;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    default:
                        mask = 43;
                        break;
                }
                charArray[i1] = (char) (c ^ mask);
                i1++;
            }
            objects[index] = new String(charArray).intern();
        }
        messages = objects;

        cacheHelper = new CacheHelper(new InMemoryCache());
    }
}
