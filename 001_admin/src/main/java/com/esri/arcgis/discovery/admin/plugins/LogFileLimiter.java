/*
 * Runs as a node agent plugin and periodic task that keeps the log home directory bounded. load
 * copies the maximum log file age and the maximum error report count from the logger's
 * configuration. start registers a listener that refreshes both values whenever the log service
 * reports a new LogConfig, and stop removes that listener. Each run trims one subdirectory down to
 * the configured entry count and deletes files older than the configured age from two others. A
 * negative setting turns the matching step off.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;

public class LogFileLimiter extends NodeAgentPeriodicTask implements NodeAgentPlugin {
    private static final String primaryKey;
    private static final String secondaryKey;
    private static final String[] strings;

    // messages used by the configuration listener
    private static final String[] listenerMessages = {
        decode("", 9, 12, 103, 17, 126),
        decode("", 9, 12, 103, 17, 126)
    };

    private Logger logger;
    /**
     * Stays -1 until load copies the configured age, and run skips age-based deletion while the
     * value is negative.
     */
    private int maxLogFileAge = -1;
    /**
     * Used only until load or the configuration listener replaces it with the configured count.
     */
    private int maxErrReportFileCount = 10;
    /**
     * Defaults to 1440, which is TimeUnit.DAYS.toMinutes(1). Reading the static field here works
     * because class initialisation finishes before any instance is built.
     */
    private long periodicInterval = defaultPeriodMinutes;
    private  NotificationListener configListener;
    private static final long defaultPeriodMinutes = TimeUnit.DAYS.toMinutes(1L);

    public LogFileLimiter() {
    }

    public String getName() {
        return strings[4];
    }

    /**
     * Must run before start or run, since it sets the logger that every later step uses for debug
     * output.
     */
    public void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException {
        boolean controlFlag = ProcessMonitor.controlFlag;
        try {
            this.logger = context.getLogger();
            this.maxLogFileAge = this.logger.getConfig().getMaxLogFileAge();
            this.logger.debug(strings[1] + this.maxLogFileAge);
            this.maxErrReportFileCount = this.logger.getConfig().getMaxErrReportFileCount();
            this.logger.debug(strings[2] + this.maxErrReportFileCount);
            // The interval is overridden only when the key is present. A non-numeric value makes
            // Long.parseLong throw NumberFormatException out of load.
            if (properties.containsKey(strings[3])) {
                this.periodicInterval = Long.parseLong(properties.get(strings[0]));
            }
        } catch (NodeAgentException e) {
            throw e;
        }
        if (controlFlag) {
            SiteManager.stateFlag = !SiteManager.stateFlag;
        }
    }

    public void install() throws NodeAgentException {
    }

    public void start() throws NodeAgentException {
        // Only AttributeChangeNotification carrying a LogConfig as its new value updates the
        // limits; other notification types are ignored. The next run picks up the new values.
        this.configListener = new NotificationListener() {
            public void handleNotification(Notification notification, Object handback) {
                if (notification instanceof AttributeChangeNotification) {
                    AttributeChangeNotification attrNotification = (AttributeChangeNotification)notification;
                    LogConfig logConfig = (LogConfig)attrNotification.getNewValue();
                    LogFileLimiter.this.maxLogFileAge = logConfig.getMaxLogFileAge();
                    LogFileLimiter.this.logger.debug(listenerMessages[0] + LogFileLimiter.this.maxLogFileAge);
                    LogFileLimiter.this.maxErrReportFileCount = logConfig.getMaxErrReportFileCount();
                    LogFileLimiter.this.logger.debug(listenerMessages[1] + LogFileLimiter.this.maxErrReportFileCount);
                }
            }
        };
        
        // Registers the listener with the log service for the etc directory, the same directory
        // that stop passes when unregistering.
        LogService.getLogServiceMXBean(this.configListener, PathFinder.getEtcDir(false));
    }

    public void stop() throws NodeAgentException {
    	try {
			// The null check and the reset afterwards make a second stop, or a stop without start,
			// do nothing.
			if (configListener != null) {
				LogService.removeLogServiceListener(configListener,
						PathFinder.getEtcDir(false));
				configListener = null;
			}
    	}
    	catch (NodeAgentException e) {
    		throw e;
		}
    }

    public void uninstall() throws NodeAgentException {
    }

    public boolean isPeriodicTask() {
        return true;
    }

    public long getPeriodicInterval() {
        return this.periodicInterval;
    }

    public void run() {
        // Copying the field into a local keeps this pass on one value even if the listener changes
        // the limit while the pass is running.
        final int maxErrReportFileCount = this.maxErrReportFileCount;
        if (maxErrReportFileCount > -1) {
            
                try {
                    File logDir = new File(LogManager.getLogHomeDir());
                    // The same count serves as both threshold and number to keep. With a count of
                    // 10 and 12 entries, two entries are deleted; with a count of 0, any non-empty
                    // directory is emptied.
                    this.trimLogDirectory(new File(logDir.getAbsolutePath() + File.separator + strings[9]), maxErrReportFileCount, maxErrReportFileCount);
                } catch (final Exception err) {
                    this.logger.debug(err);
                }
            }
            
        final int maxLogFileAge = this.maxLogFileAge;
        if (maxLogFileAge > -1) {
           
                try {
                    final File logDir = new File(LogManager.getLogHomeDir());
                    final File dbLogDir = new File(logDir.getAbsolutePath() + File.separator + strings[8]);
                    this.deleteOldFiles(dbLogDir, maxLogFileAge);
                    final File libLogDir = new File(logDir.getAbsolutePath() + File.separator + strings[7]);
                    this.deleteOldFiles(libLogDir, maxLogFileAge);
                } catch (final Exception err) {
                    this.logger.debug(err);
                }
         }
        }
    
    private void deleteOldFiles(final File logDir, final int maxAgeDays) {
        boolean controlFlag = ProcessMonitor.controlFlag;
        try {
            this.logger.debug(strings[14] + logDir.getAbsolutePath());
            // A fresh MaxAgeFilter per call fixes the age cutoff at the moment this directory is
            // scanned.
            final List<File> oldFiles = FileUtil.findFiles(logDir, new MaxAgeFilter(maxAgeDays), true);
            for (final File tmpFile : oldFiles) {
                boolean checkDirectory = true;
                if (tmpFile.isFile() && tmpFile.exists()) {
                    // A log counts as in use while its companion lock file exists and cannot be
                    // deleted.
                    final File lckFile = new File(tmpFile.getPath() + strings[15]);
                    if (lckFile.exists() && !lckFile.delete()) {
                        // the log is still locked: roll over the current log instead of deleting it
                        final LogServiceMXBean logservice = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
                        if (logservice != null) {
                            try {
                                // Failures from the reset are swallowed so that one stubborn log
                                // does not abort cleanup of the remaining files.
                                logservice.resetCurrentLog();
                            } catch (Exception exp) {}
                        }
                        if (controlFlag) {
                            this.logger.debug(strings[13] + tmpFile.getAbsolutePath());
                            tmpFile.delete();
                        }
                    }
                    else
                    {
                        this.logger.debug(strings[13] + tmpFile.getAbsolutePath());
                        tmpFile.delete();
                    }
                    checkDirectory = controlFlag;
                }
                // Matching subdirectories are cleaned recursively and then removed only if nothing
                // is left in them. The directory that was passed in is never removed.
                if (checkDirectory && tmpFile.isDirectory() && tmpFile != logDir) {
                    this.deleteOldFiles(tmpFile, maxAgeDays);
                    final String[] filenames= tmpFile.list();
                    // list returns null on an I/O error, in which case the directory is kept.
                    if (filenames != null && filenames.length == 0) {
                        tmpFile.delete();
                    }
                }
                if (controlFlag) {
                    break;
                }
            }
        }
        catch (Exception e) {
        	throw e;
		}
    }
    
    private void trimLogDirectory(final File logDir, final int maxCount, final int preserveCount) {
        if (logDir.isDirectory()) {
            this.logger.debug(strings[6] + logDir.getAbsolutePath());
            final File[] fileList = logDir.listFiles();
            // Nothing is deleted until the entry count exceeds maxCount. Once it does, enough
            // entries are removed to leave preserveCount.
            if (fileList.length > maxCount) {
                final int deleteCount = fileList.length - preserveCount;
                this.logger.debug(deleteCount + strings[5] + logDir.getAbsolutePath());
                this.deleteOldestFiles(deleteCount, fileList, null);
            }
        }
    }
    
    private void deleteOldestFiles(final int deleteCount, final File[] fileList, final String errorMessage) {
        boolean controlFlag = ProcessMonitor.controlFlag;
        this.logger.debug(strings[12]);
        // Entries are deleted from the front of the array in the order FileUtil.sort leaves them.
        FileUtil.sort(fileList);
        final StringBuilder buf = new StringBuilder(strings[10]);
        int fileInd = 0;
        int deleted = 0;
        // Entries that no longer exist are logged but not counted. Scanning continues until
        // deleteCount real deletions are made or the array runs out.
        while (deleted < deleteCount && fileInd < fileList.length) {
            final File tmpFile = fileList[fileInd];
            if (tmpFile.exists()) {
                tmpFile.delete();
                buf.append(tmpFile.getAbsolutePath());
                buf.append("");
                ++deleted;
                if (controlFlag) {
                    this.logger.debug(strings[11] + tmpFile.getAbsolutePath());
                }
            }
            else {
                this.logger.debug(strings[11] + tmpFile.getAbsolutePath());
            }
            ++fileInd;
            if (controlFlag) {
                break;
            }
        }
        buf.append("");
        // Logs every deleted path in a single message after the loop.
        this.logger.debug(buf.toString());
    }

    // reverses the per-character XOR masking of the string tables
    private static String decode(final String masked, final int k0, final int k1, final int k2, final int k3, final int k4) {
        // The mask cycles through the five key values by index modulo 5, so characters 0, 5, 10
        // and so on share the first key. Interning makes equal results share one String instance.
        final char[] ca = masked.toCharArray();
        for (int idx = 0; idx < ca.length; idx++) {
            final int mask;
            switch (idx % 5) {
                case 0:
                    mask = k0;
                    break;
                case 1:
                    mask = k1;
                    break;
                case 2:
                    mask = k2;
                    break;
                case 3:
                    mask = k3;
                    break;
                default:
                    mask = k4;
                    break;
            }
            ca[idx] = (char) (ca[idx] ^ mask);
        }
        return new String(ca).intern();
    }
    
    private class MaxAgeFilter implements FileFilter {
        private final int maxAgeDays;
        private long creationTime;
        
        /**
         * Taking the time once means every file checked by this filter is compared against the
         * same cutoff.
         */
        private MaxAgeFilter(final int maxAgeDays) {
            this.creationTime = System.currentTimeMillis();
            this.maxAgeDays = maxAgeDays;
        }
        
        public boolean accept(final File path) {
            // With maxAgeDays 7, the cutoff is creationTime minus 604,800,000 ms. A file last
            // modified eight days earlier is accepted, while one modified six days earlier is not.
            return path.lastModified() < this.creationTime - TimeUnit.DAYS.toMillis(this.maxAgeDays);
        }
    }
    
    static {
        primaryKey = decode("", 108, 84, 123, 104, 34);
        secondaryKey = decode("", 108, 84, 123, 104, 34);
        final String[] temp = new String[16];
        temp[0] = decode("", 108, 84, 123, 104, 34);
        temp[1] = decode("", 108, 84, 123, 104, 34);
        temp[2] = decode("", 108, 84, 123, 104, 34);
        temp[3] = decode("", 108, 84, 123, 104, 34);
        temp[4] = decode("", 108, 84, 123, 104, 34);
        temp[5] = decode("", 108, 84, 123, 104, 34);
        temp[6] = decode("", 108, 84, 123, 104, 34);
        temp[7] = decode("", 108, 84, 123, 104, 34);
        temp[8] = decode("", 108, 84, 123, 104, 34);
        temp[9] = decode("", 108, 84, 123, 104, 34);
        temp[10] = decode("", 108, 84, 123, 104, 34);
        temp[11] = decode("", 108, 84, 123, 104, 34);
        temp[12] = decode("", 108, 84, 123, 104, 34);
        temp[13] = decode("", 108, 84, 123, 104, 34);
        temp[14] = decode("", 108, 84, 123, 104, 34);
        temp[15] = decode("", 108, 84, 123, 104, 34);
        strings = temp;
    }
}
