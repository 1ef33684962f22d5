/*
 * Builds the files that configure a Spark master for this site's runtime, and decodes every
 * literal it needs when the class loads. The static initializer resolves the runtime, lib and etc
 * directories, assembles format strings from those paths and OS-specific separators, and picks a
 * port once. configSparkMaster asks getSparkMasterUrl for a URL taken from the config store's
 * platform services, then fills the formats to write a defaults property file and a launcher
 * config file under configDir. The unmask and toMaskedChars helpers run only during that
 * initialization.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class SparkConfig {

    /**
     * Not final: it is assigned in the static block before any path is resolved.
     */
    static Logger logger;

    /**
     * These four directories are derived once from PathFinder locations, with two replaceFirst
     * rewrites applied to the runtime, lib and etc paths.
     */
    private static final String runtimeHome;
    private static final String configDir;
    private static final String libDir;
    private static final String etcDir;

    private static final String configFileName;
    private static final String launcherFileName;
    private static final String segmentPrefix;
    private static final String segmentSuffix;
    private static final String masterCommandFormat;
    private static final String workerConfigFormat;
    private static final String webUiConfigFormat;
    private static final String jvmOptsFormat;
    /**
     * Inclusive bounds, so six candidate ports, 56540 through 56545.
     */
    private static final int portRangeStart = 56540;
    private static final int portRangeEnd = 56545;
    /**
     * Set only by the static initializer, so every config written during one class load uses the
     * same port.
     */
    private static int sparkPort;
    private static final String portConfigFormat;

    /**
     * Lookup table filled at load and read by position in the two methods below; each index must
     * keep the same meaning at the point where it is read.
     */
    private static final String[] strings;

    static {
        // All literals are stored masked and decoded when the class is loaded
        launcherFileName = unmask(toMaskedChars(""));

        // Size 26 covers the highest index read, strings[25].
        strings = new String[26];
        strings[0] = unmask(toMaskedChars(""));
        strings[1] = unmask(toMaskedChars(""));
        strings[2] = unmask(toMaskedChars(""));
        strings[3] = unmask(toMaskedChars(""));
        strings[4] = unmask(toMaskedChars(""));
        strings[5] = unmask(toMaskedChars(""));
        strings[6] = unmask(toMaskedChars(""));
        strings[7] = unmask(toMaskedChars(""));
        strings[8] = unmask(toMaskedChars(""));
        strings[9] = unmask(toMaskedChars(""));
        strings[10] = unmask(toMaskedChars(""));
        strings[11] = unmask(toMaskedChars(""));
        strings[12] = unmask(toMaskedChars(""));
        strings[13] = unmask(toMaskedChars(""));
        strings[14] = unmask(toMaskedChars(""));
        strings[15] = unmask(toMaskedChars(""));
        strings[16] = unmask(toMaskedChars(""));
        strings[17] = unmask(toMaskedChars(""));
        strings[18] = unmask(toMaskedChars(""));
        strings[19] = unmask(toMaskedChars(""));
        strings[20] = unmask(toMaskedChars(""));
        strings[21] = unmask(toMaskedChars(""));
        strings[22] = unmask(toMaskedChars(""));
        strings[23] = unmask(toMaskedChars(""));
        strings[24] = unmask(toMaskedChars(""));
        strings[25] = unmask(toMaskedChars(""));

        logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

        // replaceFirst treats its first argument as a regular expression, so the decoded pattern
        // is matched as a regex, not as literal text.
        runtimeHome = PathFinder.getRuntimeDir(false)
                .replaceFirst(unmask(toMaskedChars("")), unmask(toMaskedChars("")))
                .replaceFirst(unmask(toMaskedChars("")), unmask(toMaskedChars("")));
        // Absolute path of runtimeHome joined with two more segments; both output files go here.
        configDir = Paths.get(runtimeHome, unmask(toMaskedChars("")), unmask(toMaskedChars(""))).toAbsolutePath().toString();

        libDir = PathFinder.getArcGISServerLibDir(false)
                .replaceFirst(unmask(toMaskedChars("")), unmask(toMaskedChars("")))
                .replaceFirst(unmask(toMaskedChars("")), unmask(toMaskedChars("")));
        etcDir = PathFinder.getArcGISLibDir(false)
                .replaceFirst(unmask(toMaskedChars("")), unmask(toMaskedChars("")))
                .replaceFirst(unmask(toMaskedChars("")), unmask(toMaskedChars("")));

        configFileName = unmask(toMaskedChars(OSUtil.isWindows() ? "" : ""));

        // The prefix and suffix are the per-OS separators spliced between segments of the formats
        // below.
        segmentPrefix = OSUtil.isWindows() ? "" : "";
        segmentSuffix = OSUtil.isWindows() ? "" : "";

        // Filled by String.format in configSparkMaster with an OS-specific string and the master
        // URL.
        masterCommandFormat = new StringBuilder()
                .append(unmask(toMaskedChars(""))).append(segmentSuffix)
                .append(unmask(toMaskedChars("")))
                .append(unmask(toMaskedChars("")))
                .append(unmask(toMaskedChars(""))).append(segmentSuffix)
                .toString();

        // Embeds etcDir three times and libDir once; it takes one OS-specific argument at format
        // time.
        workerConfigFormat = new StringBuilder()
                .append(unmask(toMaskedChars(""))).append(segmentSuffix).append(etcDir).append(File.separator)
                .append(unmask(toMaskedChars(""))).append(File.separator)
                .append(unmask(toMaskedChars(""))).append(segmentPrefix).append(etcDir).append(File.separator)
                .append(unmask(toMaskedChars(""))).append(File.separator)
                .append(unmask(toMaskedChars(""))).append(segmentPrefix).append(etcDir).append(File.separator)
                .append(unmask(toMaskedChars(""))).append(File.separator)
                .append(unmask(toMaskedChars(""))).append(segmentPrefix).append(libDir).append(File.separator)
                .append(unmask(toMaskedChars(""))).append(segmentSuffix)
                .toString();

        // Embeds runtimeHome, so the web UI settings point below the same runtime directory as
        // configDir.
        webUiConfigFormat = new StringBuilder()
                .append(unmask(toMaskedChars(""))).append(segmentSuffix).append(runtimeHome).append(File.separator)
                .append(unmask(toMaskedChars(""))).append(segmentSuffix)
                .toString();

        jvmOptsFormat = new StringBuilder()
                .append(unmask(toMaskedChars(""))).append(segmentSuffix)
                .append(unmask(toMaskedChars(""))).append(segmentSuffix)
                .toString();

        // Pick a random port in the range, falling back to the first free one
        sparkPort = ThreadLocalRandom.current().nextInt(portRangeStart, portRangeEnd + 1);
        // nextInt excludes its upper bound, hence the +1 above. If the random pick is busy, the
        // range is scanned from its start and the first free port wins. If none is free, the busy
        // random value is kept.
        if (IPUtil.isPortAvailable(sparkPort) == false){
            for (int i = portRangeStart; i <= portRangeEnd; ++i){
                if (IPUtil.isPortAvailable(i)){
                    sparkPort = i;
                    break;
                }
            }
        }
        // The chosen port is written into the format as literal text, so later formatting never
        // changes it.
        portConfigFormat = new StringBuilder()
                .append(unmask(toMaskedChars(""))).append(segmentSuffix).append(sparkPort).append(segmentSuffix)
                .toString();
    }

    /**
     * Returns the fully qualified local host name followed by an integer read from a nested JSON
     * field of the first platform service whose provider matches strings[0], ignoring case. It
     * returns null when nothing matches or the matching service's JSON is null. A nonzero
     * ZooKeeper.flowFlag stops the scan after the first entry.
     */
    private static String getSparkMasterUrl() throws AdminException{
        int flowFlag = ZooKeeper.flowFlag;
        // Find master URL
        List<PlatformService> platformServices = SiteManager.getInstance().getConfigStore().getAllPlatformServices();
        for (int i = 0; i < platformServices.size(); ++i){
            PlatformService ps = platformServices.get(i);
            if (ps.getProvider().equalsIgnoreCase(strings[0])){
                JSONObject platformServiceJOSN = ps.toJSON();
                if (platformServiceJOSN != null) {
                    try {
                        String agsHost = AGSIPUtil.getFQLocalHost();
                        agsHost += "" + platformServiceJOSN.getJSONObject(strings[1]).getInt(strings[2]);
                        return agsHost;
                    }
                    catch (RuntimeException ae) {
                        throw ae;
                    }
                }
            }
            if (flowFlag != 0) {
                break;
            }
        }
        return null;
    }

    /**
     * Fails with an AdminException before any file is written if no master URL is found. The
     * defaults file is written before the launcher file, so a failure on the second write leaves
     * the first in place. Any write error is logged at debug level and wrapped.
     */
    public static void configSparkMaster(boolean isWebUiJobsEnabled) throws AdminException{
        int flowFlag = ZooKeeper.flowFlag;
        boolean isWin = OSUtil.isWindows();

        String sparkMasterUrl = getSparkMasterUrl();
        if (sparkMasterUrl == null){
            throw new AdminException(strings[10]);
        }

        String masterConf = String.format(masterCommandFormat, isWin ? strings[18]: strings[8], sparkMasterUrl);
        try {
            String sparkDefaultPropFilePath = configDir + File.separator + strings[20];
            // The flag appears twice in the text as "true" or "false". System property values are
            // placed between the pieces.
            StringBuilder sparkDefaultProp = new StringBuilder(
                    strings[3] + System.getProperty(strings[21]) + strings[12] + isWebUiJobsEnabled + System.getProperty(strings[6])   +
                            strings[25] + isWebUiJobsEnabled + System.getProperty(strings[4])
            );
            // The extra text in strings[22] is added only when web UI jobs are disabled.
            sparkDefaultProp.append(isWebUiJobsEnabled?"":strings[22]);

            FileUtil.writeStringToFile(sparkDefaultPropFilePath, sparkDefaultProp.toString(), true);

            String sparkLaunchFilePath = configDir + File.separator + configFileName;
            // Combines the master line and the worker, JVM option, port and web UI settings. Each
            // format receives the Windows or non-Windows string.
            StringBuilder sparkConf = new StringBuilder(
                    masterConf + System.getProperty(strings[15]) + String.format(workerConfigFormat, isWin ? strings[13]: strings[9]) +
                            System.getProperty(strings[11]) + String.format(jvmOptsFormat, isWin ? strings[5]: strings[7]) +
                            System.getProperty(strings[14]) + String.format(portConfigFormat, isWin ? strings[24]: strings[19]) +
                            System.getProperty(strings[17]) + String.format(webUiConfigFormat, isWin ? strings[23]: strings[16])
            );
            FileUtil.writeStringToFile(sparkLaunchFilePath, sparkConf.toString(), true);
        }catch(Exception ex){
            logger.debug(ex);
            throw new AdminException(ex);
        }
        // Reached only after both writes succeed. The toggle then flips once per call.
        if (flowFlag != 0) {
            SiteManager.flowToggle = !SiteManager.flowToggle;
        }
    }

    // A single-character literal has its only character flipped with 0x37
    private static char[] toMaskedChars(String text) {
        // Strings longer or shorter than one character come back unchanged as a char array.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x37);
        }
        return chars;
    }

    // Each character is flipped with a five-value rotating key
    private static String unmask(char[] chars) {
        // The key depends on index % 5. For example, index 7 gives 7 % 5 = 2, so the key is 76. A
        // single character passed through toMaskedChars is therefore XORed with 0x37 ^ 32 = 0x17
        // in total.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
