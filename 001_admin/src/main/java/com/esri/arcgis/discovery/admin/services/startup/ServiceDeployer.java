/*
 * Deploys one service to one server machine as a Callable task and gathers the startup reports
 * that the config store keeps for that service and machine. The constructor reads the service's
 * minimum instance count per node; call() turns report collection on, deploys the service (writing
 * STARTED reports directly if it already runs there), and, when asked to wait, polls once a second
 * until enough reports exist or, for a zero-minimum service on the local host, until the app
 * server says it is started. getReports() then pads the stored reports up to the minimum with this
 * deployer's own state and message, and cleanUp() turns report collection off, so callers use
 * call, getReports, then cleanUp in that order.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class ServiceDeployer implements Callable<Void> {
  private FQServiceName fqServiceName = null;
  private String folderName = null;
  private String serviceName = null;
  private String serviceType = null;
  private ServerMachine machine = null;
  private String machineName = null;
  private int minInstances = 0;
  private ConfigStore configStore = null;
  private Logger logger = null;
  /**
   * Stays TIMEOUT unless call() catches an interruption or an I/O failure; getReports() stamps it,
   * with startupMessage, on every padded report for instances that never reported.
   */
  private ServiceStartupState startupState = ServiceStartupState.TIMEOUT;
  private String startupMessage = lookupStrings[0];
  private boolean waitTillStarted = false;
  /**
   * Filled by the first getReports() call that finds reporting active and then returned as is,
   * since loading only happens while this list is empty.
   */
  private ArrayList<ServiceStartupReport> reports = new ArrayList<ServiceStartupReport>();

  /**
   * The machine must be non-null because its name is read here, unlike fqsn it is not checked
   * first; minInstances is read once, so later changes to the service's configuration do not
   * affect this deployer.
   */
  public ServiceDeployer(FQServiceName fqsn, ServerMachine machine, boolean doWaitTillStarted) throws Exception {
    Args.checkForNull(fqsn);
    logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    fqServiceName = fqsn;
    this.machine = machine;
    folderName = fqsn.getFolderName();
    serviceName = fqsn.getServiceName();
    serviceType = fqsn.getServiceType();
    machineName = machine.getMachineName();
    this.waitTillStarted = doWaitTillStarted;

    configStore = ConfigStoreFactory.getConfigStore();
    // determine min instances for the given service
    Service service = configStore.getService(folderName, serviceName, serviceType);
    minInstances = service.getMinInstancesPerNode();
  }

  @Override
  public Void call() throws Exception {
    try {
      // Report collection must be active before deployment so the reports written by deployService
      // or by starting instances are kept; minInstances is passed as the expected count.
      configStore.activateServiceStartupReports(folderName, serviceName, serviceType, machineName, minInstances);
      deployService(fqServiceName, machine, true);
      if (waitTillStarted) {
        // Before applying the following logic check if min instances is allowed to
        // be 0 and if it is whether the service is started on the machine
        if (minInstances == 0 && machineName.equals(AGSIPUtil.getFQLocalHost())) {
          String serverProperty = AdminProperties.get(lookupStrings[1]);
          String sitePassword = configStore.getSitePassword();
          AppServer appServer = AppServer.getInstance();
          for (;;) {
            // A result of zero or more counts as started; a negative result means not yet.
            boolean isServiceStarted = (appServer.isServiceStarted(folderName, serviceName, serviceType, serverProperty, sitePassword) >= 0);
            if (isServiceStarted) break;
            // The loop has no limit of its own; it ends when the check passes or the sleep is
            // interrupted, which the catch below turns into TIMEOUT.
            Thread.sleep(1000);
          }
        } else {
          for (;;) {
            int number = configStore.getNumberOfReports(folderName, serviceName, serviceType, machineName);
            // Example: with minInstances 2 the loop keeps sleeping while 0 or 1 reports are stored
            // and stops at 2 or more.
            if (number >= minInstances) break;
            Thread.sleep(1000);
          }
        }
      }
    } catch (Exception e) {
      // Interruption leaves reporting active (no cleanUp) so getReports can still pad with TIMEOUT
      // reports, and the interrupt is rethrown to the caller.
      if (ExceptionUtil.isInterruptedException(e)) {
        startupState = ServiceStartupState.TIMEOUT;
        startupMessage = AgsadminLogCode.SERVICE_STARTUP_TIMEOUT.message();
        throw ExceptionUtil.getInterruptedException(e);
      } else if (ExceptionUtil.contains(e, IOException.class)) {
        // An I/O failure flags the machine for synchronization and records FAILED without
        // rethrowing, so the caller still gets padded FAILED reports.
        SiteManager.getInstance().getServerMachineManager().setSynchronizeFlag(true, machineName);
        startupMessage = AgsadminLogCode.SERVICE_STARTUP_FAILED.params(machineName).message();
        startupState = ServiceStartupState.FAILED;
      } else {
        // Any other error deactivates reporting before wrapping the error, so a later getReports()
        // finds reporting inactive and returns an empty list.
        cleanUp();
        logger.debug(lookupStrings[2]);
        throw new AdminException(e);
      }
    }
    return null;
  }

  public List<ServiceStartupReport> getReports() throws Exception {
    // After cleanUp this returns whatever was loaded before, or an empty list if nothing was.
    if (reports.size() == 0 && configStore.isServiceStartupReportsActive(folderName, serviceName, serviceType, machineName)) {
      ServiceStartupReport[] rs = configStore.getAllServiceStartupReports(folderName, serviceName, serviceType, machineName);
      if (rs != null) reports.addAll(Arrays.asList(rs));
      int i = reports.size();
      // Example: minInstances 3 with one stored report adds two reports carrying this deployer's
      // startupState and startupMessage.
      while (i < minInstances) {
        // the local machine may have timed-out waiting for remote machine to report service's startup
        ServiceStartupReport report = new ServiceStartupReport(fqServiceName, machineName);
        report.putState(startupState);
        report.putMessage(startupMessage);
        reports.add(report);
        i++;
      }
    }
    return reports;
  }

  public void cleanUp() throws Exception {
    configStore.deactivateServiceStartupReports(folderName, serviceName, serviceType, machineName);
  }

  /**
   * The running check and report writes use this deployer's folder, service and type fields while
   * the deploy list and report objects use fqsn, so callers pass the same name as the constructor;
   * forceDeploy only reaches the local deploy path.
   */
  public void deployService(FQServiceName fqsn, ServerMachine machine, boolean forceDeploy) throws Exception {
    List<FQServiceName> services = new ArrayList<FQServiceName>();
    services.add(fqsn);
    // Shadows the field of the same name; it matches when machine is the constructor's machine.
    String machineName = machine.getMachineName();

    // check if the service is already running on the machine
    AppServer appServer = AppServer.getInstance();
    SiteManager siteManager = SiteManager.getInstance();
    ServerMachineConfig smConfig = siteManager.getServerMachineManager().getServerMachineConfig(machineName);
    int port = appServer.isServiceStartedOnMachine(folderName, serviceName, serviceType, AdminProperties.get(lookupStrings[4]),
        configStore.getSitePassword(), smConfig);
    // A positive port means the service already runs there; writing minInstances STARTED reports
    // satisfies the wait loop in call() without redeploying.
    if (port > 0) {
      // service is already running on the node - create startup instances accordingly
      for (int i = 0; i < minInstances; i++) {
        ServiceStartupReport report = new ServiceStartupReport(fqsn, machineName);
        report.putState(ServiceStartupState.STARTED);
        report.putMessage(lookupStrings[3]);
        configStore.putServiceStartupReport(folderName, serviceName, serviceType, machineName, report);
      }
      return;
    }
    // deploy service. if the machine is local startup the service locally
    if (IPUtil.isLocalHost(machineName)) {
      SiteManager.getInstance().getServiceManager().deployServicesLocal(services, forceDeploy);
    } else { // remote machine
      String adminURL = machine.getAdminURL();
      String adminToken = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
      AdminClient adminClient = new AdminClient(adminURL, adminToken);
      adminClient.deployServicesLocal(services);
    }
  }

  // encoded string constants
  private static final String[] lookupStrings = new String[5];
  static {
    lookupStrings[0] = decode("");
    lookupStrings[1] = decode("");
    lookupStrings[2] = decode("");
    lookupStrings[3] = decode("");
    lookupStrings[4] = decode("");
  }

  // XORs each char with a repeating five-value key
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 35;
          break;
        case 1:
          key = 16;
          break;
        case 2:
          key = 15;
          break;
        case 3:
          key = 15;
          break;
        default:
          key = 58;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning makes equal decoded constants share one String instance.
    return new String(chars).intern();
  }
}
