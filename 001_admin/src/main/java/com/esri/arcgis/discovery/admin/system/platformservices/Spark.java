/*
 * Starts, stops and checks a Spark master and worker on the local machine by running the Spark
 * launch script as child processes and finding their Java PIDs by command line. start() runs under
 * a static lock and launches only the missing daemon. A master launch runs before a worker launch,
 * each in its own thread, and each thread finishes before the next begins. The launch threads
 * share the static environment map and the processBuilder field. Cluster URLs are read from, and
 * written back to, other platform services held in the site's config store.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.ResourceUtilizationUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/** The Spark platform service provider. It returns {@link PlatformServiceType#COMPUTE_PLATFORM} type.
 */
public class Spark implements PlatformService {
  /**
   * Shared by every static and instance method here, including the launch threads and killProcess.
   */
  static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  /** The name of this platform service */
  public final static String NAME = "";
  /** Default Spark master port */
  public final static int SPARK_MASTER_PORT = 7077;

  public static final String PROP_SSL = "ssl";
  public final static String PROP_MASTER = "";
  public static final String PROP_WORKER = "";
  public static final String PROP_CLUSTER_URL = "";
  public static final String PROP_ENABLE_WEB_UI = "";
  public static final String PROP_SECRET_KEY = "";
  public static final String PROP_VERSION = "";
  public static final String PROP_CORES = "";
  public static final String PROP_MEMORY = "";
  public static final String VERSION = "";
  public static final String MASTER = "";
  public static final String WORKER = "";
  
  private JSONObject config;
  /**
   * Minimum wait after starting each launch thread before joining it, so every start() path takes
   * at least two seconds per launched daemon.
   */
  private final static int startDelayMillis = 2 * 1000;
  /**
   * The runtime directory with two regex replaceFirst substitutions applied, in order; the bin,
   * conf and work directories are resolved under it.
   */
  private final static String homeDir = PathFinder.getRuntimeDir(false).replaceFirst(xorDecode(prepareChars("")), xorDecode(prepareChars(""))).replaceFirst(xorDecode(prepareChars("")), xorDecode(prepareChars("")));
  private final static String binDir = Paths.get(homeDir, xorDecode(prepareChars("")), xorDecode(prepareChars(""))).toAbsolutePath().toString();
  private final static String confDir = Paths.get(homeDir, xorDecode(prepareChars(""))).toAbsolutePath().toString();
  private final static String workDir = Paths.get(homeDir, xorDecode(prepareChars(""))).toAbsolutePath().toString();
  /**
   * Chosen by OS in the static initializer; it stays null if that choice throws.
   */
  private static String scriptPath;
  /**
   * Static and shared by both launch threads: confDir and workDir are set at class load, and each
   * run() adds the decrypted secret key just before building its process.
   */
  static Map<String,String> environment;
  /**
   * Overwritten by each launch thread, so after start() it holds the builder of the last daemon
   * launched.
   */
  private ProcessBuilder processBuilder;
  private ProcessBuilder pendingBuilder;
  /**
   * Static, so start() calls on every instance of this class are serialized against each other.
   */
  private static ReentrantLock lock;
  /**
   * Decoded text for logs, config keys and command-line patterns, read only by index.
   */
  private static final String[] STRINGS;
  
  static {
    // Each entry is decoded once at class load; the table order must match the STRINGS indexes
    // used throughout the class.
    String[] encrypted = new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""};
    STRINGS = new String[encrypted.length];
    for (int n = 0; n < encrypted.length; n++)
      STRINGS[n] = xorDecode(prepareChars(encrypted[n]));
    environment = new HashMap<String,String>();
    environment.put(xorDecode(prepareChars("")), confDir);
    environment.put(xorDecode(prepareChars("")), workDir);
    // OS detection can throw; the failure is only logged, leaving scriptPath unset.
    try{
      if(OSUtil.isWindows())
        scriptPath = binDir + File.separator + xorDecode(prepareChars(""));
      else
        scriptPath = binDir + File.separator + xorDecode(prepareChars(""));
    }catch(Exception ex){
      logger.debug(xorDecode(prepareChars("")) + AGSIPUtil.getFQLocalHost());
      logger.debug(ex);
    }
    // Created last, after the environment and script path are ready.
    lock = new ReentrantLock();
  }
  
  /**
   * Fields stay unset until initialize supplies the configuration; every config-backed getter
   * dereferences it.
   */
  protected Spark() {
  }

  @Override
  public void initialize(JSONObject config) {
    this.config = config;
  }

  /**
   * Like getProvider, this reads straight from the config passed to initialize.
   */
  @Override
  public String getId() {
    return config.getString(STRINGS[29]);
  }

  @Override
  public String getProvider() {
    return config.getString(STRINGS[12]);
  }

  @Override
  public PlatformServiceType getType() {
    return PlatformServiceType.COMPUTE_PLATFORM;
  }

  @Override
  public boolean supportsStart() {
    return true;
  }

  @Override
  public boolean supportsStop() {
    return true;
  }
  
  /**
   * Reads a cipher text from a nested object of the config and decrypts it with Cryptographer's
   * prefix-aware method; both launch threads pass the result to the script through the
   * environment.
   */
  private String getSecretKey(){
    JSONObject secretJson = config.getJSONObject(STRINGS[31]);
    final String cipherText = secretJson.getString(STRINGS[30]);
    return new Cryptographer().decryptWithPrefix(cipherText);
  }
  
  private boolean isWebUiEnabled(){
    return config.getJSONObject(STRINGS[13]).optBoolean(STRINGS[14]);
  }

  /**
   * Takes the lock, returns at once when both daemons are alive, and otherwise launches whichever
   * is missing. Example: worker dead and master alive means only a worker thread runs. Any
   * exception triggers stop() so no half-started pair is left. STOPPED is returned when a launch
   * thread reports failure or when no branch applies.
   */
  @Override
  public State start() throws AdminException {
    try{
      lock.lock();
      if(status() == State.STARTED)
        return State.STARTED;
      logger.debug(STRINGS[25] + AGSIPUtil.getFQLocalHost());
      final MasterStartThread master = new MasterStartThread();
      // The memory and core arguments here are 80 percent of machine totals. The worker's command
      // line instead takes its values from calculateSparkMaxAllowedMemory and
      // calculateSparkMaxAllowedCores.
      final WorkerStartThread worker = new WorkerStartThread((long)Math.floor(ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.GIGABYTE)*0.80), ResourceUtilizationUtil.getNumberOfCores());
      if(!isWorkerAlive()){
        if(!isMasterAlive()){
          // The master thread is joined before the worker thread starts, so the two never touch
          // the shared environment or processBuilder at the same time.
          master.start();//start the master and worker
          Thread.sleep(startDelayMillis);
          master.join();
          worker.start();
          Thread.sleep(startDelayMillis);
          worker.join();
          // Both threads must report success; one failure falls through to STOPPED without
          // stopping the other daemon.
          if(master.isSuccess() && worker.isSuccess())
            return State.STARTED;
        } else{
          worker.start();
          Thread.sleep(startDelayMillis);
          worker.join();
          if(worker.isSuccess())
            return State.STARTED;
        }
      }else if(!isMasterAlive()){
        master.start();
        Thread.sleep(startDelayMillis);
        master.join();
        if(master.isSuccess())
          return State.STARTED;
      }
    }catch(Exception ex){
      logger.debug(STRINGS[26] + AGSIPUtil.getFQLocalHost());
      logger.debug(ex);
      //ensure that the master and worker are shutdown.
      stop();
    } finally {
      // Released on every path, including the early return and the failure path that calls stop().
      lock.unlock();
    }
    return State.STOPPED;
  }
  
  @Override
  public State stop() throws AdminException {
    // Not locked. The master is stopped first, and an AdminException from stopMaster propagates
    // before stopWorker is reached.
    logger.debug(STRINGS[24] + AGSIPUtil.getFQLocalHost());
    stopMaster();
    stopWorker();
    return State.STOPPED;
  }

  /**
   * STARTED only when both daemons are found alive; one alive daemon still counts as STOPPED.
   */
  @Override
  public State status() throws AdminException {
    try{
      final boolean master = isMasterAlive();
      final boolean worker = isWorkerAlive();
      if(master && worker)
        return State.STARTED;
      else
        return State.STOPPED;
    } catch(Exception ex){
      return State.UNKNOWN;
    }
  }
  
  /**
   * Takes the first Java process whose command line matches; an empty result throws
   * IndexOutOfBoundsException and is reported, like any other failure, as not alive.
   */
  private boolean isMasterAlive(){
    try {
      int master_pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(STRINGS[28]).get(0);
      return ProcessUtil.isProcessAlive(master_pid);
    } catch (Exception ex) {
    }
    return false;
  }
  
  /**
   * Same lookup as isMasterAlive, using the worker's command-line pattern.
   */
  private boolean isWorkerAlive(){
    try {
      int worker_pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(STRINGS[32]).get(0);
      return ProcessUtil.isProcessAlive(worker_pid);
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * Returns the stored config object itself; the params are ignored.
   */
  @Override
  public JSONObject toJSON(Object... params) {
    return config;
  }
  
  /**
   * Launches the worker script once and records whether the launch completed without an exception.
   */
  private class WorkerStartThread extends Thread {
    private volatile boolean success = false;
    private long memory;
    private int cores;
    private static final String[] THREAD_STRINGS;

    static {
      // Decoded with this class's own repeating five-value XOR mask, by character position modulo
      // five.
      String[] encrypted = new String[] {"", "", "", ""};
      THREAD_STRINGS = new String[encrypted.length];
      for (int n = 0; n < encrypted.length; n++) {
        char[] chars = encrypted[n].toCharArray();
        for (int k = 0; k < chars.length; k++) {
          int key;
          switch (k % 5) {
            case 0: key = 16; break;
            case 1: key = 2; break;
            case 2: key = 52; break;
            case 3: key = 105; break;
            default: key = 15; break;
          }
          chars[k] ^= key;
        }
        THREAD_STRINGS[n] = new String(chars).intern();
      }
    }
    
    WorkerStartThread(long memory, int cores){
      super();
      this.memory = memory;
      this.cores = cores;
    }
    
    public boolean isSuccess(){
      return this.success;
    }
    
    /**
     * Builds the worker command from the cluster URL of the referenced service plus the core and
     * memory limits, then blocks until the script process finishes. Its error stream is captured
     * into memory and logged.
     */
    public void run() {
      try {
        environment.put(THREAD_STRINGS[0], getSecretKey());
        processBuilder = ProcessUtil.generateShellProcessBuilder(binDir, //working dir
            scriptPath, //script file
            new String[]{THREAD_STRINGS[2], getClusterUrl(), THREAD_STRINGS[1], Integer.toString(calculateSparkMaxAllowedCores()), THREAD_STRINGS[3], (Integer.toString(calculateSparkMaxAllowedMemory())) + ""}, //arguments
            environment);
        logger.debug(processBuilder.command().toString());
        ByteArrayOutputStream procErrStream = new ByteArrayOutputStream();
        ProcessUtil.waitForProcessExec(processBuilder, procErrStream);
        String msgFromProcess = new String(procErrStream.toByteArray());
        logger.debug(msgFromProcess);
        // Set only after waitForProcessExec returns without throwing; any exception leaves it
        // false, which start() treats as failure.
        success = true;
      } catch (Exception e) {
        logger.debug(e);
      }
    }
  }
  // Runs the master start script in its own thread.
  private class MasterStartThread extends Thread {
    /**
     * Volatile so start() sees the value written by this thread after join().
     */
    private volatile boolean success = false;
    private static final String[] THREAD_STRINGS;

    static {
      // Same scheme as the worker thread's table, with a different five-value mask.
      String[] encrypted = new String[] {"", "", "", ""};
      THREAD_STRINGS = new String[encrypted.length];
      for (int n = 0; n < encrypted.length; n++) {
        char[] chars = encrypted[n].toCharArray();
        for (int k = 0; k < chars.length; k++) {
          int key;
          switch (k % 5) {
            case 0: key = 110; break;
            case 1: key = 126; break;
            case 2: key = 24; break;
            case 3: key = 12; break;
            default: key = 94; break;
          }
          chars[k] ^= key;
        }
        THREAD_STRINGS[n] = new String(chars).intern();
      }
    }
    
    public boolean isSuccess(){ return this.success; }

    /**
     * Configures the master first, makes sure this host is in the stored cluster URL, then runs
     * the script with this host and the fixed master port, waiting for it to finish.
     */
    public void run() {
      try {
        SparkConfig.configSparkMaster(isWebUiEnabled());
        // Runs before the script so the stored cluster URL lists this host before the master
        // starts.
        ensureHostInCluster(AGSIPUtil.getFQLocalHost());
        environment.put(THREAD_STRINGS[1], getSecretKey());
        processBuilder = ProcessUtil.generateShellProcessBuilder(binDir, // working
                                                                         // dir
            scriptPath, // script file
            new String[] { THREAD_STRINGS[0], THREAD_STRINGS[2], AGSIPUtil.getFQLocalHost(), THREAD_STRINGS[3],
                Integer.toString(SPARK_MASTER_PORT) }, // arguments
            environment);
        logger.debug(processBuilder.command().toString());
        ByteArrayOutputStream procErrStream = new ByteArrayOutputStream();
        ProcessUtil.waitForProcessExec(processBuilder, procErrStream);
        String msgFromProcess = new String(procErrStream.toByteArray());
        logger.debug(msgFromProcess);
        success =true;
      } catch (Exception e) {
        logger.debug(e);
      }
    }
  }
  /** The number of gigabytes of memory allowed to this platform service */
  public static int calculateSparkMaxAllowedMemory(){
    // Takes a percentage from the system properties and applies it to total gigabytes with integer
    // division. Example: 80 percent of 15 GB is 1200/100 = 12. A non-positive result becomes 1. If
    // the property lookup throws, 80 percent is used.
    long totalmemory = ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.GIGABYTE);
    try{
      int perc = SiteManager.getInstance().getSystemManager().getProperties().getInt(STRINGS[27]);
      int memory = Math.round((perc*totalmemory)/100L);
      if(memory > 0) return memory;
      return 1;
    }catch(Exception e){
      logger.debug(e);
      return Math.round((80*totalmemory)/100L);
    }
  }
  
  /**
   * Same scheme as the memory limit, applied to the core count. Example: 50 percent of 6 cores
   * gives 300/100 = 3. A non-positive result becomes 1, and 80 percent is the fallback when the
   * property lookup throws.
   */
  public static int calculateSparkMaxAllowedCores(){
    long totalCores = ResourceUtilizationUtil.getNumberOfCores();
    try{
      int perc = SiteManager.getInstance().getSystemManager().getProperties().getInt(STRINGS[33]);
      int cores = Math.round((perc*totalCores)/100L);
      if(cores > 0) return cores;
      return 1;
    }catch(Exception e){
      logger.debug(e);
      // Unlike the property path, this fallback has no floor of 1, so a single core gives 80/100 =
      // 0.
      return Math.round((80*totalCores)/100L);
    }
  }
  /** Reads the cluster URL from the configuration of the referenced platform service
   * @return The cluster URL stored in that platform service
   * */
  private String getClusterUrl() throws AdminException {
    // The referenced service id comes from this config; the URL is read from a nested object in
    // that service's JSON. A missing service or key surfaces as an exception in the worker thread,
    // which then reports failure.
    return SiteManager.getInstance().getConfigStore().getPlatformService(config.getString(STRINGS[9])).toJSON()
        .getJSONObject(STRINGS[11]).getString(STRINGS[10]);
  }
  /** Ensure that the host is added to the spark cluster url
   * @param tocheck The host which needs to be checked on whether it is part of the cluster */
  private void ensureHostInCluster(String tocheck) throws AdminException {
    // Loads the referenced platform service's JSON from the config store.
    JSONObject serviceJSON = SiteManager.getInstance().getConfigStore().getPlatformService(config.getString(STRINGS[4])).toJSON();
    String clusterURLs = serviceJSON.getJSONObject(STRINGS[3]).getString(STRINGS[0]);
    // A plain substring test on the stored URL string decides whether to rebuild it.
    if(!clusterURLs.contains(tocheck)){
      clusterURLs = createClusterURL();
      serviceJSON.getJSONObject(STRINGS[1]).put(STRINGS[2], clusterURLs);
      // The edited JSON is turned back into a service by the factory and stored, replacing the
      // previous entry.
      SiteManager.getInstance().getConfigStore().putPlatformService(PlatformServiceFactory.getInstance().create(serviceJSON));
      }
    }  
  /** Builds the cluster URL from every available server machine, each on the master port */
  public static String createClusterURL() throws AdminException {
    // One URL entry per available server machine, in the set's iteration order; no machines gives
    // an empty string.
    Set<String> hosts = SiteManager.getInstance().getServerMachineManager().getAvailableServerMachines().keySet();
    StringBuffer url = new StringBuffer();
    for(String host : hosts){
      // The first host is preceded by a prefix literal, and every later host by a separator.
      if(url.length() > 0) url.append("");
      else url.append(STRINGS[38]);
      // Every host uses the same fixed master port, for example host:7077.
      url.append(host); url.append(":"); url.append(SPARK_MASTER_PORT);
    }
    return url.toString();
  }
  
  private void stopMaster() throws AdminException {
    try {
      //Get hold of PID of master
      int master_pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(STRINGS[36]).get(0);
      // A pkill-based signal is sent first; killProcess is called only if the master is still
      // found alive afterwards.
      ProcessUtil.kill(master_pid, null, PathFinder.getPathToPkillExe()); //signal the master to just shut down.
      try {
        if (isMasterAlive()) { // is it running?
          killProcess(master_pid, STRINGS[35]);
        }
      } catch (IndexOutOfBoundsException ex) {
        // Rethrown so the outer handler treats a vanished process as already stopped, not as an
        // error.
        throw ex;
      } //nothing to worry, master isnt running
    } catch (IndexOutOfBoundsException ex) {
      //master isnt running
    } catch (Exception ex) { //if we cant kill master, then we have a problem to report to user
      logger.debug(STRINGS[37] + AGSIPUtil.getFQLocalHost());
      // Any other failure becomes an AdminException, which stop() passes to its caller.
      throw new AdminException(STRINGS[34] + ex);
    }
  }

  private void stopWorker() throws AdminException {
    try {
      // Get hold of PID of worker
      int worker_pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(STRINGS[6]).get(0);
      // Same stop order as the master: signal first, then a forced kill only if the worker is
      // still found.
      ProcessUtil.kill(worker_pid, null, PathFinder.getPathToPkillExe()); // to
                                                                          // signal
                                                                          // the
                                                                          // worker
                                                                          // to
                                                                          // just
                                                                          // shutdown.
      try {
        if (isWorkerAlive()) { // is it running?
          killProcess(worker_pid, STRINGS[5]);
        }
      } catch (IndexOutOfBoundsException ex) {
        // Rethrown so the outer handler treats a missing worker as already stopped.
        throw ex;
      } // nothing to worry, worker isnt running
    } catch (IndexOutOfBoundsException ex) {
      // worker isnt running
    } catch (Exception ex) { // if we cant kill worker, then we have a problem to
                             // report to user
      logger.debug(STRINGS[7] + AGSIPUtil.getFQLocalHost());
      // Wraps the failure so stop() reports it to its caller.
      throw new AdminException(STRINGS[8] + ex);
    }
  }
  
  /**
   * Kills a process with the operating system's kill command.
   * @param tokill PID of the process to kill
   * @param processName name of the process used in log messages
   * @return whether the process was killed
   */
  protected static boolean killProcess(int tokill, String processName) {
    // A Windows command prefix is the default; it is replaced by a non-Windows prefix below, and
    // the PID is appended in either case.
    String killcmd = STRINGS[20] + tokill;
    final boolean isWindowsOS = OSUtil.isWindows();
    if(!isWindowsOS) killcmd = STRINGS[17] + tokill;
    try {
      // Runs the kill command as a single string and reads all of its standard output before
      // waiting for it to exit.
      Process process = Runtime.getRuntime().exec(killcmd);
      BufferedReader infoReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      StringBuilder infoBuilder = new StringBuilder();
      String currentLine = null;
      while ((currentLine = infoReader.readLine()) != null) {
        infoBuilder.append(currentLine);
      }
      String reasonFromConsole = infoBuilder.toString().trim();
      process.waitFor();
      int exitValue = process.exitValue();
      process.destroy();
      // On Windows, success is decided by whether the console text contains a marker string; the
      // exit code is ignored.
      if(isWindowsOS){
        if(reasonFromConsole.contains(STRINGS[21])){
          logger.debug(STRINGS[18] + processName + STRINGS[15] + AGSIPUtil.getFQLocalHost());
          logger.debug(reasonFromConsole);
          return false;
        }
        return true;
      }
      // Elsewhere only exit code zero counts as success.
      if(exitValue == 0) return true;
      else{
        logger.debug(STRINGS[16] + processName + STRINGS[19] + AGSIPUtil.getFQLocalHost());
        logger.debug(reasonFromConsole);
        return false;
      }
    } catch (Exception e) {
      // A failure to run or read the command is logged and reported as false.
      logger.debug(STRINGS[22] + processName + STRINGS[23] + AGSIPUtil.getFQLocalHost());
      return false;
    }
  }

  // A single-character literal has its character masked once more before decoding.
  private static char[] prepareChars(String encoded) {
    char[] chars = encoded.toCharArray();
    // One-character literals get an extra XOR with 0x7a before xorDecode applies its own mask;
    // longer literals pass through unchanged.
    if (chars.length == 1)
      chars[0] ^= 0x7a;
    return chars;
  }

  // Decodes an obfuscated string literal with a repeating five-value XOR mask.
  private static String xorDecode(char[] chars) {
    // Changes the given array in place, XOR-ing each character with one of five keys chosen by
    // position modulo five.
    for (int n = 0; n < chars.length; n++) {
      int key;
      switch (n % 5) {
        case 0: key = 57; break;
        case 1: key = 17; break;
        case 2: key = 35; break;
        case 3: key = 90; break;
        default: key = 122; break;
      }
      chars[n] ^= key;
    }
    // Interned, so repeated decodes of equal text share one String instance.
    return new String(chars).intern();
  }
}
