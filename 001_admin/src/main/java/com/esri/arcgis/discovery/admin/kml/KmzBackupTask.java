/*
 * Copies a newly written KMZ into the config store's backup through putKmzBackup, reading the
 * manager's logger and store fields directly. When the first attempt fails, it logs a warning and
 * retries through CallableUtil.retryUntil with an inner BackupRetryTask that reports each attempt
 * as true or false. If the retries also fail, it logs SEVERE. Either way call returns null, so
 * backup errors are logged rather than thrown to the caller.
 */
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.admin.util.CallableUtil;

import java.util.concurrent.Callable;

class KmzBackupTask implements Callable
{

    final KmlContentManager kmlContentManager;
    /**
     * The file path serves both as the backup source and in every log message.
     */
    final String pathToKmz;
    final String kmzItemName;

    KmzBackupTask(final KmlContentManager kmlContentManager, final String pathToKmz, final String kmzItemName)
    {
        this.kmlContentManager = kmlContentManager;
        this.pathToKmz = pathToKmz;
        this.kmzItemName = kmzItemName;
    }

    public Object call() throws Exception
    {
        try
        {
            // The debug text is table entries 2 and 1 placed around the path.
            this.kmlContentManager.logger.debug(backupStrings[2] + pathToKmz + backupStrings[1]);
            this.kmlContentManager.store.putKmzBackup(this.kmzItemName, this.pathToKmz);
            this.kmlContentManager.logger.log(Level.VERBOSE, AgsadminLogCode.KMZ_BACKUP_SUCCESS.params(this.pathToKmz), new String[0]);
        }
        catch (Exception e)
        {
            this.kmlContentManager.logger.debug(e);
            this.kmlContentManager.logger.log(Level.WARNING, AgsadminLogCode.KMZ_BACKUP_FAILED_RETRYING.params(this.pathToKmz), new String[0]);

            try
            {
                // An exception from retryUntil is treated as final failure and leads to the SEVERE
                // log below. The description string passed to it is table entries 0 and 3 placed
                // around the path.
                CallableUtil.retryUntil(10, 1000, backupStrings[0] + pathToKmz + backupStrings[3], new BackupRetryTask(this));
                this.kmlContentManager.logger.log(Level.WARNING, AgsadminLogCode.KMZ_BACKUP_SUCCESS_AFTER_RETRIES.params(this.pathToKmz), new String[0]);
            }
            catch (Exception e1)
            {
                this.kmlContentManager.logger.debug(e1);
                this.kmlContentManager.logger.log(Level.SEVERE, AgsadminLogCode.KMZ_BACKUP_FAILED_AFTER_RETRIES.params(this.pathToKmz), new String[0]);
            }
        }

        return null;
    }

    /**
     * Makes one backup attempt per call and turns any exception into false, which leaves the
     * decision to retry to retryUntil.
     */
    class BackupRetryTask implements Callable<Boolean>
    {

        final KmzBackupTask task;

        BackupRetryTask(final KmzBackupTask task)
        {
            this.task = task;
        }

        public Boolean call() throws Exception
        {
            try
            {
                // Repeats the first attempt with the same item name and path.
                this.task.kmlContentManager.store.putKmzBackup(this.task.kmzItemName, this.task.pathToKmz);
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }

    }

    /**
     * Holds the text pieces for the debug message and the retry description.
     */
    private static final String[] backupStrings;
    
    // Decodes the XOR-encoded string table.
    static {
        String[] obfuscatedStrings = new String[]{"", "", "", ""};
        String[] clearTextArray = new String[4];
        for (int i = 0; i < obfuscatedStrings.length; i++) {
            char[] obfuscatedCharArray = obfuscatedStrings[i].toCharArray();
            for (int x = 0; x < obfuscatedCharArray.length; x++) {
                int key;
                // As in the manager, each character's key is chosen by its position modulo five.
                switch (x % 5) {
                    case 0:
                        key = 85;
                        break;
                    case 1:
                        key = 5;
                        break;
                    case 2:
                        key = 122;
                        break;
                    case 3:
                        key = 59;
                        break;
                    default:
                        key = 89;
                        break;
                }
                obfuscatedCharArray[x] = (char) (obfuscatedCharArray[x] ^ key);
            }
            clearTextArray[i] = new String(obfuscatedCharArray).intern();
        }
        backupStrings = clearTextArray;
    }
    
}
