package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

/**
 * Interface class for individual providers to implement.
 * It provides actions to be implemented by individual providers.
 * All providers need to support create, edit, start and delete services.
 * 
 */
public interface ServiceManagementProvider  {

    public static final String SERVICE_ALREADY_EXISTS = "SERVICE_ALREADY_EXISTS";


    /**
     * Initializes the provider 
     * @param cf  config store
     * @param dm dataspace manager
     */
    public void initialize(ConfigStore cf,
            DataspaceManager dm);

    /**
     * Creates the service 
     * 
     * @param folder  the folder of the site
     * @param service : the service to create
     * @param stagingSettings  : staging settings
     * @throws Exception 
     */
    public void createService(String folder, Service service,
            Map<String, Object> stagingSettings) throws Exception;

    /**
     * Updates an existing service with new properties
     * 
     * @param folder  the folder of the site
     * @param service : the service to edit
     * @throws Exception 
     */
    public void editService(String folder, Service service) throws Exception;

    /**
     * Starts the service
     * 
     * @param folder     the folder of the site
     * @param service : the service to start
     * @throws Exception 
     */
    public void startService(String folder, Service service) throws Exception;

    /**
     * Deletes the service.
     * 
     * @param folder  the folder of the site
     * @param service the service to be deleted
     * @throws Exception 
     */
    public void deleteService(String folder, Service service) throws Exception;
}
