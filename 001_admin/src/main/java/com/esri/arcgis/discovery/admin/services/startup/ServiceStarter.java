/*
 * Starts one service across every machine of the cluster it is assigned to, holding the config
 * store's service lock for the whole operation. The constructor resolves the machines and sets a
 * provisional TIMEOUT result; call() runs one ServiceDeployer per machine in parallel, merges
 * every deployer's startup reports into a ServiceStartupResult and, if the combined state is
 * STARTED or STARTED_WITH_ERRORS, saves the service as configured STARTED and lets the config
 * factory processor commit. A failed commit marks the result FAILED, saves the service as STOPPED
 * and undeploys it; cleanUp() undeploys from all machines whenever the result is not a started
 * state.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.ConfigFactoryProcessor;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.interop.AutomationException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

public class ServiceStarter implements Callable<Void> {
  private FQServiceName fqServiceName = null;
  private ServerMachine[] machines = null;
  /**
   * Holds the provisional TIMEOUT result until call() replaces it; getStartupResult() returns it
   * and cleanUp() reads its state to decide whether to undeploy.
   */
  private ServiceStartupResult startupResult = null;
  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  /**
   * When not null, set as the loaded service's old name before beforeStart is called.
   */
  private String oldServiceName = null;

  public ServiceStarter(FQServiceName fqsn) throws Exception {
    this(fqsn, null);
  }
  
  /**
   * Machines are resolved eagerly, so construction fails with AdminException if the service has no
   * cluster or its cluster lists no machines.
   */
  public ServiceStarter(FQServiceName fqsn, String oldServiceName) throws Exception {
    Args.checkForNull(fqsn);
    fqServiceName = fqsn;
    machines = resolveMachines(fqsn);
    this.oldServiceName = oldServiceName;
    // initial value for the result - later to be updated
    startupResult = new ServiceStartupResult(fqsn, ServiceStartupState.TIMEOUT, lookupStrings[0]);
  }

  public FQServiceName getFQServiceName() {
    return fqServiceName;
  }

  public ServiceStartupResult getStartupResult() {
      return startupResult;
  }

  /**
   * Replaces the machine list resolved in the constructor; call() and cleanUp() both use whatever
   * list is current.
   */
  public void setMachines(ServerMachine[] machines) {
    this.machines = machines;
  }

  @Override
  public Void call() throws Exception {
    List<ServiceDeployer> deployers = null;

    ConfigStore configStore = ConfigStoreFactory.getConfigStore();
    String folderName = fqServiceName.getFolderName();
    String serviceName = fqServiceName.getServiceName();
    String serviceType = fqServiceName.getServiceType();

    try {
      // The lock wait is bounded by the configured timeout, and the finally block releases the
      // lock on every exit path, including the early returns.
      configStore.acquireServiceLock(folderName, serviceName, serviceType, startupTimeoutMillis);
      Service service = configStore.getService(folderName, serviceName, serviceType);
      service.getMaxStartupTime(); // return value is not used
      if (oldServiceName != null) {
        service.setOldName(oldServiceName);
      }
      // allow the config factory processor to prepare for the start operation
      ConfigFactoryProcessor.getInstance().beforeStart(folderName, service);

      deployers = new ArrayList<ServiceDeployer>();
      for (ServerMachine machine : machines) {
        deployers.add(new ServiceDeployer(fqServiceName, machine, true));
      }
      // Every deployer is constructed before any runs, so a config store failure in a constructor
      // aborts before any deployment starts.
      List<Future<Void>> futures = CallableUtil.execute(deployers);

      ArrayList<ServiceStartupReport> rs = new ArrayList<ServiceStartupReport>();
      for (int i = 0; i < deployers.size(); i++) {
        try {
          // Waits on deployers in list order; a cancelled task still contributes its padded
          // reports, while any other exception from get() leaves the loop for the outer catch
          // without collecting the remaining deployers' reports.
          futures.get(i).get();
        } catch (CancellationException e) {
          // ignored; the deployer's reports are still collected
        }
        ServiceDeployer deployer = deployers.get(i);
        List<ServiceStartupReport> reports = deployer.getReports();
        rs.addAll(reports);
        // Reporting is deactivated only after the reports are read, because getReports() loads
        // stored reports only while they are active.
        deployer.cleanUp();
      }
      startupResult = new ServiceStartupResult(fqServiceName, rs.toArray(new ServiceStartupReport[0]));

      // update config store
      ServiceStartupState state = startupResult.getState(null);
      if ((state == ServiceStartupState.STARTED) || (state == ServiceStartupState.STARTED_WITH_ERRORS)) {
          // the service is started on at least one machine
          service.setConfiguredState(State.STARTED);
          configStore.putService(folderName, service);
      } else {
          // none of the startups succeeded
          return null;
      }

      // allow the config factory processor to commit
      try {
        // onStart runs only after STARTED has been saved, so a failure here must undo that save
        // below.
        ConfigFactoryProcessor.getInstance().onStart(folderName, service);
        return null;
      } catch (Exception e) {
        // An AutomationException anywhere in the cause chain supplies its description as the
        // failure message; otherwise the top-level message is used.
        Throwable ae = ExceptionUtil.getContained(e, AutomationException.class);
        if (ae != null) {
          startupResult = new ServiceStartupResult(fqServiceName, ServiceStartupState.FAILED, ((AutomationException)ae).getDescription());
        } else {
          startupResult = new ServiceStartupResult(fqServiceName, ServiceStartupState.FAILED, e.getMessage());
        }

        // roll back
        service.setConfiguredState(State.STOPPED);
        configStore.putService(folderName, service);
        // The result is now FAILED, so cleanUp() undeploys the service from every machine.
        cleanUp();
        return null;
      }
    } catch (Exception e) {
      // On interruption the result becomes TIMEOUT and no undeploy runs; the interruption is
      // rethrown for the caller.
      if (ExceptionUtil.isInterruptedException(e)) {
        startupResult = new ServiceStartupResult(fqServiceName, ServiceStartupState.TIMEOUT, lookupStrings[1]);
        throw ExceptionUtil.getInterruptedException(e);
      } else {
        // cleanUp() undeploys only when the current result is not a started state; an error before
        // the reports are merged still sees the provisional TIMEOUT and undeploys.
        cleanUp();
        logger.debug(lookupStrings[2]);
        throw new AdminException(ExceptionUtil.getActualCause(e));
      }
    } finally {
      configStore.releaseServiceLock(folderName, serviceName, serviceType);
    }
  }

  public void cleanUp() throws Exception {
    if (startupResult == null) return;

    // if the service did not start, call undeploy
    if ((startupResult.getState(null) != ServiceStartupState.STARTED) && (startupResult.getState(null) != ServiceStartupState.STARTED_WITH_ERRORS)) {
      ServiceUndeployer undeployer = new ServiceUndeployer(fqServiceName);
      undeployer.undeployService(machines, false);
    }
  }

  private ServerMachine[] resolveMachines(FQServiceName fqsn) throws Exception {
    ConfigStore configStore = ConfigStoreFactory.getConfigStore();
    String folderName = fqsn.getFolderName();
    String serviceName = fqsn.getServiceName();
    String serviceType = fqsn.getServiceType();
    Service service = configStore.getService(folderName, serviceName, serviceType);
    String clusterName = service.getClusterName();
    // A null or empty cluster name means the service is unassigned and cannot be started; an
    // assigned cluster must list at least one machine.
    if ((clusterName != null) && (!clusterName.equals(""))) {
      // service is assigned to a cluster
      String[] machineNames = configStore.getCluster(clusterName).getMachines();
      if (machineNames.length <= 0) {
        String message = AgsadminLogCode.EMPTY_CLUSTER.params(clusterName).message();
        throw new AdminException(message);
      }

      ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
      ArrayList<ServerMachine> sms = new ArrayList<ServerMachine>();
      for (String name : machineNames) {
        // Machines are looked up by name in cluster order, one entry per listed name.
        sms.add(machineManager.getServerMachine(name));
      }

      return sms.toArray(new ServerMachine[0]);
    } else {
      String message = AgsadminLogCode.UNASSIGNED_SERVICE.params(fqsn.getFQSN()).message();
      throw new AdminException(message);
    }
  }

  // encoded string constants
  private static final String[] lookupStrings = new String[3];
  static {
    lookupStrings[0] = decode("");
    lookupStrings[1] = decode("");
    lookupStrings[2] = decode("");
  }

  // property value is in minutes
  private static long startupTimeoutMillis = Long.parseLong(AdminProperties.get(decode(""))) * 60L * 1000L;

  // XORs each char with a repeating five-value key
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 51;
          break;
        case 1:
          key = 93;
          break;
        case 2:
          key = 56;
          break;
        case 3:
          key = 66;
          break;
        default:
          key = 121;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
