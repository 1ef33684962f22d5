/*
 * Manages the Log Service as a node agent plug-in. It creates or reconfigures the service around
 * start, destroys it after stop, and raises the stored level during upgrade. Each hook reads the
 * log configuration through loadLogConfig, which falls back to the default configuration if the
 * config store throws. The upgraded flag, set only by upgrade, links the hooks: once it is set,
 * beforeStart skips reconfiguring an existing service and afterStart reconfigures it instead. The
 * service counts as present when an MXBean can be looked up for the etc directory.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.logging.impl.LogServiceType;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.Map;

/**
 * Creates and configures the Log Service around node agent start, stop and upgrade.
 */
public class LogServiceObserver implements NodeAgentObserver {

    /**
     * Set in load from the context and read by afterStop, so load must run before afterStop.
     */
    private Logger logger;
    /**
     * Stays false unless upgrade runs on this instance, and nothing here resets it.
     */
    private boolean upgraded = false;

    public String getName() { return this.getClass().getSimpleName(); }
    public void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException {
        logger = context.getLogger();
    }
    public void install() throws NodeAgentException {}

    public boolean beforeStart() throws NodeAgentException {
        LogConfig logConfig = loadLogConfig();

        // after an upgrade the Log Service has already been configured
        if (isLogServiceAbsent()) {
            createLogService(logConfig);
        } else if (!upgraded) {
            configureLogService(logConfig);
        }

        // Runs on every start, whether the service was created, reconfigured or left alone; the
        // directory is only made if it is missing.
        createErrorReportsDir(logConfig);

        return true;
    }
    public void afterStart() throws NodeAgentException {
        LogConfig logConfig = loadLogConfig();

        // In an upgraded run, reconfiguration is deferred to this point, matching the branch
        // beforeStart skips.
        if (upgraded) {
            configureLogService(logConfig);
        }
        createErrorReportsDir(logConfig);
    }
    public void beforeStop() throws NodeAgentException {}
    public void afterStop() throws NodeAgentException {
        logger.debug(messages[4]);
        // clean resources
        try {
            // Any failure is caught and written to the startup log, so this step never makes
            // afterStop throw.
            LogServiceLoader.destroyLogService(PathFinder.getEtcDir(false));
        } catch(Exception e) {
            StartupLogger.error(messages[3], e);
        }
    }

    public void beforeUninstall() throws NodeAgentException {}
    public void afterUninstall() throws NodeAgentException {}
    public void upgrade() throws NodeAgentException {
        this.upgraded = true;
        LogConfig logConfig = loadLogConfig();
        // switch the stored config to VERBOSE when VERBOSE compares above its level,
        // fall back to the default config when none is stored
        if (logConfig != null && Level.VERBOSE.compareTo(logConfig.getLogLevel())>0) {
            logConfig.setLogLevel(Level.VERBOSE);
        } else if (logConfig == null) {
            // Only reached when loadLogConfig returns null; a stored level that does not compare
            // below VERBOSE is kept unchanged.
            logConfig = LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir());
        }

        if (isLogServiceAbsent()) {
            // A newly created service still goes through configureLogService below with the same
            // config.
            createLogService(logConfig);
        }

        // reconfigure Log Service
        configureLogService(logConfig);
    }

    private void configureLogService(LogConfig logConfig) {
            // A null proxy means no service is registered; together with the null-config check,
            // this method does nothing instead of failing in either case.
            LogServiceMXBean mbeanProxy = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
            if (mbeanProxy != null && logConfig != null) {
                StartupLogger.sysout(messages[0] + logConfig.getLogLevel().toString() + "");
                mbeanProxy.configure(logConfig);
            }
    }

    private LogConfig loadLogConfig()  {
        LogConfig logConfig = null;
        try {
            // Any exception from the store yields the default config, but a null returned by the
            // store is passed through; upgrade handles that null case.
            logConfig = ConfigStoreFactory.getConfigStore().getLogConfig();
        } catch (Exception e) {
            logConfig = LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir());
        }
        return logConfig;
    }

    private void createErrorReportsDir(LogConfig logConfig) {
        // Nothing is created unless the fully qualified host name is valid for the local host;
        // every exception, including one from a null logConfig, is swallowed.
        String localHost = AGSIPUtil.getFQLocalHost();
        File dir;
        try {
            if (IPUtil.isValidNameForLocalHost(localHost)) {
                String errorReportsDir = logConfig.getErrorReportsDirOnMachine(localHost);
                dir = new File(errorReportsDir);
                try {
                    if (!dir.exists()) {
                        // mkdirs also creates missing parent directories, and its boolean result
                        // is not checked.
                        dir.mkdirs();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean isLogServiceAbsent() {
        // Uses the same etc directory lookup as configureLogService and afterStop, so all three
        // refer to the same service.
        return (LogService.getLogServiceMXBean(PathFinder.getEtcDir(false)) == null);
    }

    /**
     * Creates the Log Service for this machine; failures are reported to the startup log.
     */
    private void createLogService(LogConfig logConfig) {
        try {
            StartupLogger.sysout(messages[2] + AGSIPUtil.getFQLocalHost() + "");
            // The service is registered under this host's fully qualified name as a SERVER type,
            // using the default log and statistics directories.
            LogServiceLoader.createLogService(logConfig, PathFinder.getLogConfigFilePath(),
                    PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir(), AGSIPUtil.getFQLocalHost(), LogServiceType.SERVER);
        } catch(Exception e) {
            StartupLogger.error(messages[1] + e.getMessage(), e);
        }
    }

    /**
     * Message texts selected by index in this class: 0 prefixes the level, 1 the creation error, 2
     * the host name, 3 the destroy error and 4 the stop debug line.
     */
    private static final String[] messages = {
            new String("Pq<$(y%+YfXp3E6UY>Z6CU[4<i,+u_Csek[%+[-@/>6;j]gXtBY<P[,DD,V")
                    .intern()
                ,new String("bk639E=DfoHm]jC_<<6>T;?Nu=\\G8gK!7&71_?CsC%$ *<$w)## Rr&")
                    .intern()
                ,new String("n\\Rz\\m<ji)W]#_<.8%ox[value =WTx$&;F.2j[+*&,1k\\*h<vz v")
                    .intern()
                ,new String("&R&z'(\\=*:)J5!almh;b*ih%lurma):.w?2(*n!5) py%w;> /Yh")
                    .intern()
                ,new String("]\\=((s;>dr!]Ct]+6(22+L+(_|4<)nz3#x?2;04_j45!/;Ww(8U{")
                    .intern()

    };
}
