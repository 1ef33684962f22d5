package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Handles workflows dealing with platform services on the collective.
 * <br><br>
 * <ul class="splitCol">
 * <li>{@link #getInstance()}
 * <li>{@link #getServices()}
 * <li>{@link #getServiceById(String)}
 * <li>{@link #getServicesByType(PlatformServiceType)}
 * <li>{@link #getServiceStatusById(String)}
 * <li>{@link #getServiceStatusByIdLocal(String)}
 * <li>{@link #startService(String)}
 * <li>{@link #startServiceLocal(String)}
 * <li>{@link #resetService(String)}
 * <li>{@link #stopService(String)}
 * <li>{@link #stopServiceLocal(String)}
 * <li>{@link #stopAllServiceLocal()}
 * </ul>
 * <br>
 *
 */
public class PlatformServicesManager implements ResourceManager {

  // the associated collective instance
  SiteManager siteManager = null;

  // logger
  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), 
      PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

  // string table, decoded once when the class is loaded
  private static final String[] STRINGS;

  static {
    String[] encoded = new String[] {
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", ""
    };
    STRINGS = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      int pos = 0;
      while (pos < chars.length) {
        int key;
        switch (pos % 5) {
          case 0:
            key = 104;
            break;
          case 1:
            key = 41;
            break;
          case 2:
            key = 107;
            break;
          case 3:
            key = 44;
            break;
          default:
            key = 9;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
        pos++;
      }
      STRINGS[index] = new String(chars).intern();
    }
  }

  /**
   * 
   * Initializes the <code>PlatformServicesManager</code>.
   * @param siteManager <code>SiteManager</code>
   */
  @Override
  public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
    this.siteManager = siteManager;
  }
  
  /**
   * 
   * Refreshes the underlying collective state for the platform services.
   * @param configStore <code>ConfigStore</code>
   */
  @Override
  public void refresh(ConfigStore configStore) throws AdminException {
  }
  
  /**
   * 
   * Clean up activities.
   */
  @Override
  public void cleanup() throws AdminException {
    // nothing to do
    
  }
  
  // Parameter for getting platform services.
  public static final String PARAM_PLATFORM_SERVICES = "";

  /**
   * Returns the associated <code>ConfigStore</code>.
   * @return <code>ConfigStore</code>
   */
  @Override
  public ConfigStore getConfigStore() {
    return siteManager.getConfigStore();
  }
  
  /**
   * 
   * Returns a list of registered platform services.
   * @return List of <code>PlatformService</code>s
   */
  public List<PlatformService> getServices() throws AdminException {
    return siteManager.getConfigStore().getAllPlatformServices();
  }
  
  /**
   * 
   * Returns a <code>PlatformService</code> with the specified id.
   * @param serviceId <code>PlatformService</code> id
   * @return the <code>PlatformService</code> with the specified id
   */
  public PlatformService getServiceById(String serviceId) throws AdminException {
    return siteManager.getConfigStore().getPlatformService(serviceId);
  }
  
  /**
   * 
   * Returns the list of registered platform services of the specified type.
   * @param serviceType <code>PlatformServiceType</code>
   * @return List of <code>PlatformService</code>s
   */
  public List<PlatformService> getServicesByType(PlatformServiceType serviceType) throws AdminException {
    List<PlatformService> services = new ArrayList<PlatformService>();
    for (PlatformService service : getServices()) {
      if (service.getType() == serviceType)
        services.add(service);
    }
    return services;
  }
  
  
  /**
   * 
   * Returns state of service with the specified id on all machines. Also, returns the state
   * as configured in this collective.
   * Queries all the machines in this collective to get the current run-time state.
   * @param serviceId <code>PlatformService</code> id
   * @return <code>PlatformServiceStatus</code>
   */
  public PlatformServiceStatus getServiceStatusById(String serviceId) throws AdminException {

    PlatformServiceStatus status = new PlatformServiceStatus();
    try {
      State configuredState = siteManager.getConfigStore().getPlatformServiceStatus(serviceId);
      status.setConfiguredState(configuredState);
      if (configuredState == State.STARTING || configuredState == State.STARTED) {
        // service should be started.
        // get its status on all machines
        PlatformService service = getServiceById(serviceId);
        State state = service.status();
        // set local state first
        status.setRtState(AGSIPUtil.getFQLocalHost(), state);
        String adminToken = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
        for (ServerMachine machine : siteManager.getServerMachineManager().getAllServerMachines()) {
          try {
            if (!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
              AdminClient adminClient = new AdminClient(machine.getAdminURL(), adminToken);
              state = adminClient.getPlatformServiceStatusLocal(service.getId());
              status.setRtState(machine.getMachineName(), state);
            }
          } catch (Exception ex) {
            logger.debug(STRINGS[14] + machine.getMachineName());
            // unknown state
            status.setRtState(machine.getMachineName(), State.UNKNOWN);
          }
        }
      }
    } catch (Exception ex) {
      logger.debug(STRINGS[15] + serviceId);
      throw new AdminException(ex);
    }
    return status;
  }

  /**
   * 
   * Returns state of service with the specified id on the local machine.
   * Directly query the local service to get its run-time state.
   * @param serviceId <code>PlatformService</code> id
   * @return <code>State</code>
   */
  public State getServiceStatusByIdLocal(String serviceId) throws AdminException {
    PlatformService service = getServiceById(serviceId);
    return service.status();
  }

  /**
   * Asks all the machines in the collective to start the associated platform service and starts the local service.
   * @param serviceId PlatformService id
   * @return <code>PlatformServiceStatus</code>
   */
  public PlatformServiceStatus startService(String serviceId) throws AdminException {

    PlatformServiceStatus status = new PlatformServiceStatus();
    ConfigStore cs = siteManager.getConfigStore();
    PlatformService service = cs.getPlatformService(serviceId);
    try {
      logger.debug(STRINGS[7] + serviceId);
      PlatformServiceStatus serviceStatus = getServiceStatusById(serviceId);
      if (serviceStatus.getConfiguredState() == State.STARTED) {
        return serviceStatus;
      }
      cs.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
      // just jump to starting and save to disk
      // immediately set to starting
      cs.putPlatformServiceStatus(service, State.STARTING);
      // start the local service first
      State state = service.start();
      status.setRtState(AGSIPUtil.getFQLocalHost(), state);
      // then start other machines and set service status
      String adminToken = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
      for (ServerMachine machine : siteManager.getServerMachineManager().getAllServerMachines()) {
        try {
          if (!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
            logger.debug(STRINGS[6] + serviceId + STRINGS[0]
              + machine);
            if (AGSIPUtil.isValidHost(machine.getMachineName())) {
              AdminClient adminClient = new AdminClient(machine.getAdminURL(), adminToken);
              state = adminClient.startPlatformServiceLocal(service.getId(), false);
              status.setRtState(machine.getMachineName(), state);
            } else {
              logger.debug(STRINGS[1] + machine + STRINGS[2] + STRINGS[4]);
              siteManager.getServerMachineManager().setSynchronizeFlag(true, machine.getMachineName());
            }
          }
        } catch (Exception ex) {
          logger.debug(STRINGS[8] + serviceId
            + STRINGS[5] + machine);
          status.setRtState(machine.getMachineName(), State.UNKNOWN);
        }
      }
      // now change the configured status to started
      siteManager.getConfigStore().putPlatformServiceStatus(service, State.STARTED);
      status.setConfiguredState(State.STARTED);
    } catch (Exception e) {
      // mark as stopped and log the exception!
      siteManager.getConfigStore().putPlatformServiceStatus(service,
        State.STOPPED);
      logger.debug(STRINGS[3] + serviceId);
      logger.debug(e);
      throw new AdminException(e);
    } finally {
      cs.releaseSiteWorkflowLock();
    }
    return status;
  }

  /**
   * Starts the platform service on the local machine.
   * @param serviceId PlatformService id
   * @return <code>State</code>
   */
  public State startServiceLocal(String serviceId) throws AdminException {
    PlatformService service = null;
    ConfigStore cs = siteManager.getConfigStore();
    try {
      service = siteManager.getConfigStore().getPlatformService(serviceId);
      return service.start();
    } catch (Exception e) {
      logger.debug(String.format(STRINGS[9], serviceId, AGSIPUtil.getFQLocalHost()));
      logger.debug(e);
      throw new AdminException(e);
    }
  }

  public void resetService(String serviceId) throws Exception {
    ConfigStore cs = siteManager.getConfigStore();
    PlatformService service = cs.getPlatformService(serviceId);
    if (service.getProvider().equalsIgnoreCase(STRINGS[10])) {
        // stop service first
        stopService(serviceId);
        
        // reset the service on all nodes and clean up the local config files
        // then restart the service
        SiteManager siteManager = SiteManager.getInstance();
        ServerMachine[] machines = siteManager.getServerMachineManager()
            .getAllServerMachines();
        String adminToken = AdminTokenUtil.generateAdminToken(siteManager
            .getConfigStore());
        for (ServerMachine machine : machines) {
            if (machine.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost()))
                ZooKeeper.removeZKBaseConfigDir();
            else {
                AdminClient adminClient = new AdminClient(machine.getAdminURL(),
                    adminToken);
                adminClient.resetPlatformServiceLocal(serviceId);
            }
        }
        
        // start service
        startService(serviceId);
    }
  }

  /**
   * Stops the service on all machines in the collective.
   * @param serviceId PlatformService id
   * @return <code>PlatformServiceStatus</code>
   */
  public PlatformServiceStatus stopService(String serviceId) throws AdminException {
    PlatformServiceStatus status = new PlatformServiceStatus();
    ConfigStore cs = siteManager.getConfigStore();
    PlatformService service = siteManager.getConfigStore().getPlatformService(serviceId);
    try {
      logger.debug(STRINGS[17] + serviceId);
      cs.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
      // just jump to stopping and save to disk
      siteManager.getConfigStore().putPlatformServiceStatus(service, State.STOPPING);
      // stop the local service first
      State state = service.stop();
      status.setRtState(AGSIPUtil.getFQLocalHost(), state);
      // now other machines
      String adminToken = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
      for (ServerMachine machine : siteManager.getServerMachineManager().getAllServerMachines()) {
          try {
            if (!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
              // machines whose host name is not valid are marked for resynchronization instead
              if (AGSIPUtil.isValidHost(machine.getMachineName())) {
                AdminClient adminClient = new AdminClient(machine.getAdminURL(), adminToken);
                state = adminClient.stopPlatformServiceLocal(service.getId());
                status.setRtState(machine.getMachineName(), state);
              } else {
                logger.debug(STRINGS[18] + machine + STRINGS[16] + STRINGS[20]);
                siteManager.getServerMachineManager().setSynchronizeFlag(true, machine.getMachineName());
              }
            }
          } catch (Exception ex) {
            logger.debug(STRINGS[19] + serviceId);
            logger.debug(ex);
            // unknown state
            status.setRtState(machine.getMachineName(), State.UNKNOWN);
          }
        
      }
      siteManager.getConfigStore().putPlatformServiceStatus(service, State.STOPPED);
      status.setConfiguredState(State.STOPPED);
    } catch (Exception e) {
      // log the exception
      logger.debug(STRINGS[21] + serviceId);
      logger.debug(e);
      // reset the status
      siteManager.getConfigStore().putPlatformServiceStatus(service, service.status());
      throw new AdminException(e);
    } finally {
      cs.releaseSiteWorkflowLock();
    }
    return status;
  }

  /**
   * Stops the platform service on the local machine.
   * @param serviceId PlatformService id
   * @return <code>State</code>
   */
  public State stopServiceLocal(String serviceId) throws AdminException {
    PlatformService service = null;
    ConfigStore cs = siteManager.getConfigStore();
    try {
      logger.debug(getClass().getSimpleName() + STRINGS[13]);
      service = siteManager.getConfigStore().getPlatformService(serviceId);
      return service.stop();
    } catch (Exception e) {
      logger.debug(String.format(STRINGS[12], serviceId, AGSIPUtil.getFQLocalHost()));
      logger.debug(e);
      throw new AdminException(e);
    }
  }

  /**
   * Stop all platform services on the local machine.
   */
  public void stopAllServiceLocal() throws AdminException {
    try {
      for (PlatformService service : getServices()) {
        State serviceStatus = siteManager.getConfigStore().getPlatformServiceStatus(service.getId());
        if (serviceStatus == State.STARTED) {
          stopServiceLocal(service.getId());
        }
      }
    } catch (Exception ce) {
      logger.debug(String.format(STRINGS[11], AGSIPUtil.getFQLocalHost()));
      throw new AdminException(ce);
    }
  }

  /**
   * Returns an instance of the <code>PlatformServicesManager</code>.
   *
   * @return <code>PlatformServicesManager</code>
   */
  private static class InstanceHolder {
    private static final PlatformServicesManager instance = new PlatformServicesManager();
  } 
  public static PlatformServicesManager getInstance() {
    return InstanceHolder.instance;
  }
}
