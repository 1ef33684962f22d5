/*
 * Manages the site's stored metric definitions and builds metric reports from statistics files.
 * The ConfigStore passed to initialize holds the definitions, and each create, update or delete
 * runs under a per-metric lock taken for lockTimeoutMillis. getMetricReport works the metric's
 * time range into aggregation intervals, then reads usage, instance and lifecycle statistics into
 * a MetricReport. updateStatConfig saves statistics settings to the config store and then sends
 * them to each server machine through StatConfigUpdateTask. Machines that fail are flagged for
 * synchronization, except the local machine.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatType;
import com.esri.arcgis.discovery.statistics.StatisticsReader;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Reached through getInstance as a single shared object; initialize must run before any method
 * that uses configStore, or those calls throw NullPointerException.
 */
public class MetricManager implements ResourceManager {
  /**
   * Set only by initialize; until then it is null and every metric operation fails.
   */
  private ConfigStore configStore = null;
  private Logger logger;
  /**
   * Lock wait time in milliseconds, built in the constructor from a property given in minutes.
   */
  private long lockTimeoutMillis;
  /**
   * Raw value of the admin property read at construction.
   */
  private String adminPropertyValue;
  /**
   * Site password read from the config store during initialize.
   */
  private String sitePassword;
  /**
   * Fixed text used for property keys, metric type names, resource prefixes and messages, filled
   * once by the static block below.
   */
  private static final String[] lookupStrings;
  
  // decodes the string table; the first character of each entry is decoded before the length is checked
  static {
	  // Holds 27 entries; slots 0 through 26 are each filled exactly once before the loop ends.
	  String[] encryptedStrings = new String[27];
	  char[] str;
	  int len;
	  int j;
	  int key;
	  int keyIndex = -1;
	  String encryptedString = "";
	  int encryptedIndex = 0;
	  boolean complete = false;
	  // Each pass converts the current text, stores it in the slot chosen by keyIndex, then
	  // advances to the next slot.
	  while(!complete){
	    str = encryptedString.toCharArray();
	    len = str.length;
	    j = 0;
          while(j<len){
        	  // The XOR key depends only on the character position modulo 5, so the five keys
        	  // repeat every five characters.
        	  switch(j%5) {
              case 0: 
            	          key = 60;
                          break;
              case 1:
            	          key = 1;
                          break;
              case 2: 
            	          key = 10;
                          break;
              case 3: 
            	          key = 114;
                          break;
              default: 
            	          key = 9;
        	}
            str[j] ^=key;
            j++;
            if(len<=j){
          	  break;
            }
          }
        // Interning lets the stored entries share the JVM's pooled instances of equal strings.
        String tmp = new String(str).intern();
        // keyIndex starts at -1, so the first pass takes the default branch and fills slot 0; each
        // later case k fills slot k+1, and case 25 fills slot 26 and stops the loop.
        switch (keyIndex) {
          case 0: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 2;
                  keyIndex = 1;
                  break;
          case 1: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 3;
                  keyIndex = 2;
                  break;
          case 2: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 4;
                  keyIndex = 3;
                  break;
          case 3: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 5;
                  keyIndex = 4;
                  break;
          case 4: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 6;
                  keyIndex = 5;
                  break;
          case 5: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 7;
                  keyIndex = 6;
                  break;
          case 6: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 8;
                  keyIndex = 7;
                  break;
          case 7: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 9;
                  keyIndex = 8;
                  break;
          case 8: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 10;
                  keyIndex = 9;
                  break;
          case 9: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 11;
                  keyIndex = 10;
                  break;
          case 10: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 12;
                  keyIndex = 11;
                  break;
          case 11: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 13;
                  keyIndex = 12;
                  break;
          case 12: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 14;
                  keyIndex = 13;
                  break;
          case 13: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 15;
                  keyIndex = 14;
                  break;
          case 14: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 16;
                  keyIndex = 15;
                  break;
          case 15: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 17;
                  keyIndex = 16;
                  break;
          case 16: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 18;
                  keyIndex = 17;
                  break;
          case 17: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 19;
                  keyIndex = 18;
                  break;
          case 18: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 20;
                  keyIndex = 19;
                  break;
          case 19: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 21;
                  keyIndex = 20;
                  break;
          case 20: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 22;
                  keyIndex = 21;
                  break;
          case 21: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 23;
                  keyIndex = 22;
                  break;
          case 22: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 24;
                  keyIndex = 23;
                  break;
          case 23: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 25;
                  keyIndex = 24;
                  break;
          case 24: encryptedStrings[encryptedIndex] = tmp;
                  encryptedString = "";
                  encryptedIndex = 26;
                  keyIndex = 25;
                  break;
          case 25: encryptedStrings[encryptedIndex] = tmp;
                  complete = true;
                  break;
          // First pass only: stores slot 0 and moves on to slot 1 with keyIndex 0.
          default: encryptedStrings[encryptedIndex] = tmp;
		           encryptedString = "";
		           encryptedIndex = 1;
		           keyIndex = 0;
		  }		  
	  }
	  // Assigned once, after all 27 slots are set.
	  lookupStrings = encryptedStrings;
  }

  public MetricManager()
  {
    // The logger writes under the default log, etc and statistics directories from PathFinder.
    this.logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    // The property holds minutes, so a value of 5 gives 5 × 60 × 1000 = 300000 ms; a missing or
    // non-numeric value makes Long.parseLong throw and construction fails.
    this.lockTimeoutMillis = Long.parseLong(AdminProperties.get(lookupStrings[21])) * 60L * 1000L;

    this.adminPropertyValue = AdminProperties.get(lookupStrings[22]);
  }

  public void initialize(ConfigStore configStore, SiteManager siteManager)
    throws AdminException
  {
    // A null store is rejected before any field changes.
    Args.checkForNull(configStore);
    this.configStore = configStore;
    this.sitePassword = configStore.getSitePassword();
  }

  /**
   * The nested holder creates the instance when getInstance first touches it, and JVM class
   * initialization makes that happen once, without explicit locking.
   */
  private static class InstanceHolder {
    private static final MetricManager INSTANCE = new MetricManager();
  }

  /**
   * Every caller gets the same instance, whose configStore is shared by all callers.
   */
  public static MetricManager getInstance()
  {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Does nothing; getAllMetrics and getMetric read the config store on every call, so no cached
   * data needs reloading.
   */
  public void refresh(ConfigStore configStore)
    throws AdminException
  {
  }

  /**
   * Deletes every stored metric one at a time; the first failure stops the loop and is rethrown,
   * so metrics after it stay in place.
   */
  public void cleanup()
    throws AdminException
  {
    try
    {
      Metric[] metrics = this.configStore.getAllMetrics();
      // Each deletion takes and releases its own metric lock inside deleteMetric.
      for (Metric metric : metrics) {
        deleteMetric(metric.getMetricName());
      }
    } catch (AdminException e) {
      this.logger.debug(e.getLocalizedMessage());
      throw e;
    } catch (Exception e) {
      this.logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
  }

  /**
   * Removes a metric while holding its lock, logs success or failure, and rethrows failures as
   * AdminException.
   */
  public void deleteMetric(String metricName)
    throws AdminException
  {
    Args.checkForNull(metricName);

    try {
      // Waits up to lockTimeoutMillis for the lock; if that fails, the catch blocks log and
      // rethrow it like any other failure.
      configStore.acquireMetricLock(metricName, this.lockTimeoutMillis);
      
      configStore.removeMetric(metricName);
      logger.log(Level.INFO, AgsadminLogCode.METRIC_DELETE_SUCCEEDED.params(metricName), new String[0]);
    } catch (AdminException e) {
      logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), e);
      throw e;
    } catch (Exception e) {
      LogCode msg = AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName);
      logger.log(Level.SEVERE, msg, e);
      throw new AdminException(msg, e);
    } finally {
    	// The lock is released on success and on failure alike.
    	if (configStore != null && metricName != null)
    	  configStore.releaseMetricLock(metricName);
    }

  }

  public ConfigStore getConfigStore()
  {
    return this.configStore;
  }

  /**
   * Returns whatever the store holds; failures are logged as severe and surfaced as
   * AdminException.
   */
  public Metric[] getAllMetrics()
    throws AdminException
  {
    try
    {
      Metric[] metrics = this.configStore.getAllMetrics();
      return metrics;
    }
    catch (AdminException e) {
      this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
      throw e;
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
    }
  }

  /**
   * Any failure, including an existing metric of the same name, is logged and wrapped in a new
   * AdminException that carries the creation-failed code.
   */
  public void addMetric(Metric metric)
    throws AdminException
  {
    try
    {
      this.logger.log(Level.INFO, AgsadminLogCode.CREATING_METRIC.params(metric.getMetricName()), new String[0]);

      createMetric(metric, true);


      this.logger.log(Level.INFO, AgsadminLogCode.METRIC_CREATED.params(metric.getMetricName()), new String[0]);
    }
    catch (Exception e)
    {
      LogCode msg = AgsadminLogCode.METRIC_CREATION_FAILED.params(metric.getMetricName());
      this.logger.log(Level.SEVERE, msg, e);
      throw new AdminException(msg, e);
    }
  }

  /**
   * Adds a metric under its lock; when testExist is true, an existing metric with the same name is
   * refused instead of overwritten.
   */
  private void createMetric(Metric metric, boolean testExist)
    throws Exception
  {
    Args.checkForNull(metric);
    String metricExists;
    try {
      this.configStore.acquireMetricLock(metric.getMetricName(), this.lockTimeoutMillis);
      
      // The existence check runs while the lock is held, so another caller using the same lock
      // cannot add this name between the check and putMetric.
      if ((testExist) && (this.configStore.existsMetric(metric.getMetricName()))) {
        metricExists = AgsadminLogCode.METRIC_ALREADY_EXISTS.params(metric.getMetricName()).message();

        this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_ALREADY_EXISTS.params(metric.getMetricName()), new String[0]);
        // This plain Exception is turned into an AdminException by the catch below, which
        // addMetric then wraps once more.
        throw new Exception(metricExists);
      }
      
      this.configStore.putMetric(metric);
    } catch (AdminException e) {
      throw e;
    } catch (Exception e) {
      // Other failures are wrapped so that callers see AdminException only.
      throw new AdminException(e);
    } finally {
    	// A null metric name skips the release, because no lock can exist for it.
    	if (configStore != null && metric.getMetricName() != null) {
    	  configStore.releaseMetricLock(metric.getMetricName());
    	}
    }

  }

  public Metric getMetric(String metricName)
    throws AdminException
  {
    Args.checkForNull(metricName);
    try
    {
      Metric metric = this.configStore.getMetric(metricName);

      return metric;
    }
    catch (AdminException e) {
      this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(metricName), e);
      throw e;
    } catch (Exception e) {
      LogCode msg = AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(metricName);
      this.logger.log(Level.SEVERE, msg, e);
      throw new AdminException(msg, e);
    }
  }

  /**
   * Returns the stored metric, or throws AdminException with the does-not-exist message when the
   * store returns null.
   */
  private Metric getExistingMetric(String metricName)
    throws AdminException
  {
    String message;
    Metric metric = this.configStore.getMetric(metricName);
    try {
      if (metric == null) {
        message = AgsadminLogCode.METRIC_DOES_NOT_EXIST.params(metricName).message();

        throw new AdminException(message);
      }
      return metric;
    } catch (AdminException e) {
      throw e;
    }
  }

  /**
   * Copies every editable field from srcMetric onto destMetric and saves it under the source's
   * name; destMetric must already be stored under its current name.
   */
  public void updateMetric(Metric destMetric, Metric srcMetric)
    throws AdminException
  {
    String metricName = srcMetric.getMetricName();
    try {
      // The metric is only checked for existence here; the return value is not used.
      getExistingMetric(destMetric.getMetricName());
      destMetric.setName(metricName);
      destMetric.setSince(srcMetric.getSince());
      destMetric.setDateRange(srcMetric.getDateFrom(), srcMetric.getDateTo());
      destMetric.setAggregationInterval(srcMetric.getAggregationInterval());
      destMetric.setMetadata(srcMetric.getMetadata());
      destMetric.setMetricQueries(srcMetric.getMetricQueries());
      destMetric.setJson(srcMetric.getJson());
      
      // The lock is taken after the fields are copied and before the write; it is keyed by the new
      // name, which may differ from the stored one.
      this.configStore.acquireMetricLock(metricName, this.lockTimeoutMillis);
      
      this.configStore.putMetric(destMetric);

      this.logger.log(Level.INFO, AgsadminLogCode.METRIC_EDIT_SUCCEEDED.params(metricName), new String[0]);
    } catch (AdminException e) {
      this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName), e);
      throw e;
    } catch (Exception e) {
      LogCode msg = AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName);
      this.logger.log(Level.SEVERE, msg, e);
      throw new AdminException(msg, e);
    } finally {
    	if (configStore != null && metricName != null)
	      configStore.releaseMetricLock(metricName);
    }
  }

  /**
   * Uses the statistics settings from the config store's log config, falls back to defaults when
   * those are null, and keeps the logger's own settings when the store cannot be read.
   */
  public StatConfig getStatConfig()
  {
    // Starting value, kept only if an exception occurs below.
    StatConfig c = this.logger.getConfig().getStatConfig();
    try {
      ConfigStore cs = ConfigStoreFactory.getConfigStore();
      // If getLogConfig throws, c still holds the logger's setting from the line above.
      c = cs.getLogConfig().getStatConfig();
      if (c == null)
        c = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir());
    }
    catch (Exception e) {
      // Failures are logged at debug level only, and the caller gets c as it stands.
      this.logger.debug(lookupStrings[25] + e.getLocalizedMessage());
    }

    return c;
  }

  private ServerMachine[] getServerMachines()
    throws AdminException
  {
    return SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
  }

  /**
   * Sends the settings to every server machine registered with the site.
   */
  public void updateStatConfig(StatConfig statConfig)
    throws AdminException
  {
    updateStatConfig(Arrays.asList(getServerMachines()), statConfig);
  }

  /**
   * Saves the settings to the config store first; only if that succeeds are they pushed to each
   * machine in machineList.
   */
  public void updateStatConfig(List<ServerMachine> machineList, StatConfig statConfig)
    throws AdminException
  {
    List tasks = new ArrayList();
    // A save failure is logged as a warning and thrown, and no machine is contacted.
    try {
      ConfigStore cs = ConfigStoreFactory.getConfigStore();
      LogConfig logConfig = this.logger.getConfig();
      logConfig.setStatConfig(statConfig);
      cs.putLogConfig(logConfig);
    } catch (Exception e) {
      AgsadminLogCode msg = AgsadminLogCode.LOGSETTING_SAVE_FAIL;
      this.logger.log(Level.WARNING, msg, e);
      throw new AdminException(msg, e);
    }

    // Fallback local name used when the fully qualified host lookup fails.
    String machineName = lookupStrings[20];
    try {
      machineName = AGSIPUtil.getFQLocalHost();
    }
    catch (Exception ignored)
    {
    }

    // One task per machine; an empty list creates no tasks and nothing more is done.
    for (ServerMachine serverMachine : machineList) {
      tasks.add(new StatConfigUpdateTask(serverMachine, statConfig, machineName));
    }

    if (tasks.size() > 0)
      try {
        // All tasks get a 120-second limit as a group; results come back as Futures whose value is
        // the task itself.
        List results = CallableUtil.execute(tasks, 120L, TimeUnit.SECONDS);
        for (Iterator resultIterator = results.iterator(); resultIterator.hasNext(); ) { Future result = (Future)resultIterator.next();
          try {
            StatConfigUpdateTask task = (StatConfigUpdateTask)result.get();
            if (task.getException() != null)
            {
              // A failure on the local machine is logged without its stack trace and does not flag
              // the machine.
              if (task.machineName.equalsIgnoreCase(machineName)) {
                this.logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(task.machineName), new String[0]);

                continue;
              }

              // A remote failure is logged with its cause, and the machine is flagged so its
              // settings can be synchronized later.
              this.logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(task.machineName), task.getException());
              // Exceptions from result.get, such as cancellation after the time limit, are
              // swallowed by the inner catch, so that machine is neither logged nor flagged.
              SiteManager.getInstance().getServerMachineManager().setSynchronizeFlag(true, task.machineName);
            }
          }
          catch (Exception ignored) {}
        }
      } catch (InterruptedException e) {
        // Interruption ends result processing; it is logged and not rethrown.
        this.logger.log(Level.WARNING, AgsadminLogCode.LOG_CONFIG_UDPATE_INTERRUPTED, e);
      }
  }

  /**
   * Applies the settings on this machine by setting them on the logger's LogConfig and passing
   * that to the log service's management bean.
   */
  public void updateStatConfigLocal(StatConfig statConfig)
    throws AdminException
  {
    LogConfig logConfig = this.logger.getConfig();
    logConfig.setStatConfig(statConfig);
    LogServiceMXBean logsProxy = 
      LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
    // When the bean cannot be reached, a severe entry is logged and no exception is thrown, so
    // callers see success.
    if (logsProxy != null) {
      logsProxy.configure(logConfig);
    } else {
      this.logger.log(Level.SEVERE, AgsadminLogCode.LOG_SERVICE_INACCESSIBLE, new String[0]);
    }
  }

  /**
   * Builds a client for one machine's admin URL with a freshly generated admin token; returns null
   * when the site is not configured.
   */
  private AdminClient createAdminClient(String machineName)
    throws Exception
  {
    SiteManager siteManager = SiteManager.getInstance();
    // If this returns null, StatConfigUpdateTask.call hits a NullPointerException, and it is
    // stored as the task's exception.
    if (siteManager.isSiteConfigured()) {
      ServerMachine serverMachine = siteManager.getServerMachineManager().getServerMachine(machineName);
      AdminClient adminClient = new AdminClient(serverMachine
        .getAdminURL(), 
        AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore()));
      return adminClient;
    }
    return null;
  }

  /**
   * Opens the statistics store under the configured statistics directory, or under the default
   * directory when getStatConfig returns null.
   */
  private StatisticsStore createStatisticsStore() {
    StatisticsStore statStore = null;
    String path = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir()).getStatisticsDir();
    StatConfig statConfig = getStatConfig();
    // getStatConfig can return null only when both the logger's settings and the config store fail
    // to supply them.
    if (statConfig != null) {
      path = statConfig.getStatisticsDir();
    }
    try {
      // The store lives in a fixed subfolder of the statistics directory.
      statStore = new StatisticsStore(path + File.separator + lookupStrings[24]);
      statStore.setLogger(this.logger);
      return statStore;
    } catch (Exception e) {
      String msg = lookupStrings[23];
      this.logger.debug(msg);
      throw new RuntimeException(msg);
    }
  }

  /**
   * Builds a report for one metric: picks a time span and aggregation interval, gathers the chosen
   * resources and metric types, then merges data from each matching statistics reader into the
   * report.
   */
  public MetricReport getMetricReport(Metric metric, Filter filter)
    throws Exception
  {
    try {
      Args.checkForNull(lookupStrings[14], metric);
      Args.checkForNull(lookupStrings[15], filter);

      TimeSpan metricTimeSpan = null;
      TimeSpan[] timeSpans = null;
      int defaultAggregationInterval = 60;
      // The sampling interval is in minutes; aggregation intervals below are also minutes and are
      // never allowed to drop below it.
      int samplingInterval = getStatConfig().getSamplingInterval();
      long millisPerInterval = samplingInterval * 60 * 1000;
      long currentTime = System.currentTimeMillis();
      // Rounds the current time down to the start of its sampling interval; with a 5-minute
      // interval (300000 ms), 1000000123 becomes 3333 × 300000 = 999900000.
      currentTime = (long)Math.floor(currentTime / millisPerInterval) * millisPerInterval;
  
      String since = metric.getSince();
      int sinceCode = -1;
      // Maps the metric's since value to a code from 0 to 5; the hash code only selects a case,
      // and equals confirms the match, so unknown values keep -1.
      switch(since.hashCode()) {
        case 534137325: if(since.equals(lookupStrings[8])) sinceCode = 0; break;
        case -675510701: if(since.equals(lookupStrings[6])) sinceCode = 1; break;
        case 534574077: if(since.equals(lookupStrings[11])) sinceCode = 2; break;
        case -617001097: if(since.equals(lookupStrings[4])) sinceCode = 3; break;
        case 534633542: if(since.equals(lookupStrings[18])) sinceCode = 4; break;
        case 1999208305: if(since.equals(lookupStrings[3])) sinceCode = 5; break;
      }

      // Codes 0 to 4 span the last 1 hour, 1 day, 7 days, 30 days and 365 days, ending at the
      // rounded current time, with default steps of 5, 30, 240, 1440 and 10080 minutes.
      switch (sinceCode) {
      case 0:
        metricTimeSpan = new TimeSpan(currentTime - 3600000L, currentTime);
        defaultAggregationInterval = 5;
        break;
      case 1:
        metricTimeSpan = new TimeSpan(currentTime - 86400000L, currentTime);
        defaultAggregationInterval = 30;
        break;
      case 2:
        metricTimeSpan = new TimeSpan(currentTime - 604800000L, currentTime);
        defaultAggregationInterval = 240;
        break;
      case 3:
        metricTimeSpan = new TimeSpan(currentTime - 2592000000L, currentTime);
        defaultAggregationInterval = 1440;
        break;
      case 4:
        metricTimeSpan = new TimeSpan(currentTime - 31536000000L, currentTime);
        defaultAggregationInterval = 10080;
        break;
      case 5:
        // Code 5 uses the metric's own date range, and its length picks the step; for example a
        // 2-day range of 172800000 ms is not under 86400000 but is under 604800000, so the step is
        // 240 minutes.
        metricTimeSpan = new TimeSpan(metric.getDateFrom(), metric.getDateTo());
        if (metricTimeSpan.size() < 3600000L)
          defaultAggregationInterval = 5;
        else if (metricTimeSpan.size() < 86400000L)
          defaultAggregationInterval = 30;
        else if (metricTimeSpan.size() < 604800000L)
          defaultAggregationInterval = 240;
        else if (metricTimeSpan.size() < 2592000000L)
          defaultAggregationInterval = 1440;
        else {
          defaultAggregationInterval = 10080;
        }
        break;
      default:
        // Any other since value fails here, and the outer catch wraps this error again.
        throw new AdminException(lookupStrings[19] + metric.getMetricName() + lookupStrings[2]);
      }

      // The metric's own interval replaces the default unless it is -1.
      int specifiedAggregationInterval = metric.getAggregationInterval();
      if (specifiedAggregationInterval != -1) {
        defaultAggregationInterval = specifiedAggregationInterval;
      }
      // With a 60-minute sampling interval, a requested 30 becomes 60, so a 1-day span holds 24
      // steps of 60 minutes.
      if (defaultAggregationInterval < samplingInterval) {
        defaultAggregationInterval = samplingInterval;
      }

      // These spans are the time buckets the readers fill for each resource.
      timeSpans = metricTimeSpan.splitByMinutes(defaultAggregationInterval);

      Set<String> selectedResources = new HashSet<String>();
      Set<String> selectedMetricTypes = new HashSet<String>();
      // Resources and metric types are merged across all queries into sets, so duplicates across
      // queries count once.
      for (MetricQuery metricQuery : metric.getMetricQueries()) {
        String[] resources = metricQuery.resources;
        String[] metrictypes = metricQuery.metrictypes;
        selectedResources.addAll(Arrays.asList(resources));
        selectedMetricTypes.addAll(Arrays.asList(metrictypes));
      }

      // This metric type replaces the buckets with one span covering the whole range.
      if (selectedMetricTypes.contains(lookupStrings[9])) {
        timeSpans = new TimeSpan[] { metricTimeSpan };
      }
      MetricReport report = new MetricReport(selectedResources, timeSpans, metric);
  
      StatisticsStore statStore = createStatisticsStore();
  
      List<StatisticsReader> statReaders = null;
      // Readers whose time span does not overlap the metric's span are skipped, as are readers
      // from machines outside a non-empty machine filter; an empty filter admits every machine.
      if (hasUsageStat(selectedMetricTypes)) {
        statReaders = statStore.getReaders(StatType.USAGE_STAT);
        for (StatisticsReader statReader : statReaders) {
          if (!statReader.getTimeSpan().overlaps(metricTimeSpan)) {
            continue;
          }
          else if ((!filter.getMachineNames().isEmpty()) && (!filter.getMachineNames().contains(statReader.getMachineName()))) {
            continue;
          }
  
          HashMap mrd = statReader.getData(selectedResources, timeSpans);
          if (mrd != null)
            report.addMachineData(mrd);        }
      }

      // Instance statistics are read under the same skip rules as usage statistics.
      if ((selectedMetricTypes.contains(lookupStrings[10])) || (selectedMetricTypes.contains(lookupStrings[5])))
      {
        statReaders = statStore.getReaders(StatType.INSTANCE_STAT);
        for (StatisticsReader statReader : statReaders) {
          if (!statReader.getTimeSpan().overlaps(metricTimeSpan)) {
            continue;
          }
          else if ((!filter.getMachineNames().isEmpty()) && (!filter.getMachineNames().contains(statReader.getMachineName()))) {
            continue;
          }
  
          HashMap mrd = statReader.getData(selectedResources, timeSpans);
          if (mrd != null)
            report.addMachineData(mrd);
        }
  
      }

      // For lifecycle types, only resources with the machine prefix are kept; lifecycle readers
      // are not filtered by time span or machine filter.
      if ((selectedMetricTypes.contains(lookupStrings[12])) || (selectedMetricTypes.contains(lookupStrings[1])))
      {
        Set<String> machineNames = new HashSet<String>();
        for (String r : selectedResources) {
          if (r.startsWith(lookupStrings[7])) {
            machineNames.add(r);
          }
        }
        if (machineNames.size() != 0) {
          // Lifecycle readers are opened only when at least one matching resource exists, but the
          // report is sorted either way.
          statReaders = statStore.getReaders(StatType.LIFECYCLE_STAT);
          for (StatisticsReader statReader : statReaders) {
            HashMap mrd = statReader.getLifecycleData(machineNames);
            if (mrd != null) {
              report.addMachineLifecycleData(mrd);
            }
          }
        }
        report.sort();
      } 

      // This metric type must be the only selected type; with any other type present, the request
      // is rejected.
      if (selectedMetricTypes.contains(lookupStrings[0])) {
        // This check runs after the earlier blocks have already read data, and the exception
        // discards that work.
        if (selectedMetricTypes.size() > 1) {
          throw new AdminException(lookupStrings[17]);
        }
        Set<String> portalNames = new HashSet<String>();
        for (String r : selectedResources) {
          if ((r.startsWith(lookupStrings[16])) && 
            (r.endsWith(""))) {
            portalNames.add(r);
          }
        }
        if (portalNames.size() != 0) {
          statReaders = statStore.getReaders(StatType.LIFECYCLE_STAT);
          for (StatisticsReader statReader : statReaders) {
            HashMap mrd = statReader.getLifecycleData(portalNames);
            if (mrd != null) {
              report.addMachineLifecycleData(mrd);
            }
          }
        }
        report.sort();
      }
      return report;
    } catch (Exception e) {
      // Any failure, including AdminExceptions raised above, is logged as a warning and rethrown
      // as an AdminException whose message ends with the full stack trace text.
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      this.logger.log(Level.WARNING, AgsadminLogCode.METRIC_GATHERING_FAILED.params(e.getMessage()), e);
      throw new AdminException(lookupStrings[13] + sw.toString(), e);
    }
  }
  
  /**
   * True when any selected type starts with the usage prefix; an empty set gives false.
   */
  private boolean hasUsageStat(Set<String> metrictypes) {
    for (String metrictype : metrictypes) {
      if (metrictype.startsWith(lookupStrings[26])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Carries one machine's settings update; call records any failure in the exception field instead
   * of throwing, and returns itself, so the caller reads the outcome from the Future's value.
   */
  private class StatConfigUpdateTask implements Callable<StatConfigUpdateTask> {
    private String machineName;
    private StatConfig statConfig;
    private Exception exception = null;
    private String localHost;
    private final String logPrefix;

    /**
     * Captures the machine name, the settings and the local host name used to decide in call
     * between a local update and a remote one.
     */
    StatConfigUpdateTask(ServerMachine serverMachine, StatConfig statConfig, String localHost)
    {
      this.machineName = serverMachine.getMachineName();
      this.statConfig = statConfig;
      this.localHost = localHost;
      
      String encryptedString = "";
      
      char[] str;
      int len;
      int j;
      int key;
      
      str = encryptedString.toCharArray();
      len = str.length;
      j = 0;
      // decodes the prefix of the log message
        while(j<len){
      	  // Keys are chosen by the character position modulo 5, as in the static table, but with a
      	  // different set of five values.
      	  switch(j%5) {
            case 0: 
          	          key = 11;
                        break;
            case 1:
          	          key = 69;
                        break;
            case 2: 
          	          key = 90;
                        break;
            case 3: 
          	          key = 38;
                        break;
            default: 
          	          key = 21;
      	}
          str[j] ^=key;
          j++;
          if(len<=j){
        	  break;
          }
        }
      String tmp = new String(str).intern();
      logPrefix = tmp;
    }

    public Exception getException() {
      return this.exception;
    }

    /**
     * Runs on the executor behind CallableUtil.execute; it never throws, and the caller must check
     * getException.
     */
    public StatConfigUpdateTask call() {
      try {
        // The machine counts as local when its name matches the local host name, ignoring case.
        if (this.machineName.equalsIgnoreCase(this.localHost)) {
          MetricManager.this.updateStatConfigLocal(this.statConfig);
        } else {
          MetricManager.this.logger.debug(logPrefix + this.machineName);
          // Remote machines receive the settings through their admin endpoint, which applies them
          // on that machine.
          AdminClient client = MetricManager.this.createAdminClient(this.machineName);
          client.updateStatsLocal(this.statConfig);
        }
      } catch (Exception e) {
        // The exception is kept for updateStatConfig, which logs it and may flag the machine for
        // synchronization.
        this.exception = e;
      }
      return this;
    }
  }
}
