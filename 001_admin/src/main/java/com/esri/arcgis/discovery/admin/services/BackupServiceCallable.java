/*
 * Backs up a service's server directories as a Callable task, optionally removing an older backup
 * first when purgeServiceName is set. call makes one direct attempt through
 * ServiceManager.deleteServiceBackup and ServiceManager.backupService. On any exception it logs a
 * warning and hands a BackupServiceRetryCallable, which reads this object's fields, to
 * CallableUtil.retryUntil. The purge precedes the backup both on the first attempt and inside each
 * retry, so a failed purge prevents the backup in that attempt. Results are reported only through
 * serviceManager.logger.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.admin.util.CallableUtil;

import java.util.concurrent.Callable;

/**
 * The callable which backs up the service dirs, retrying on failure.
 */
class BackupServiceCallable implements Callable {
  /**
   * The retry callable reads these package-visible fields directly from this object.
   */
  final ServiceManager serviceManager;
  /**
   * Optional; when null no backup is removed before backing up.
   */
  final FQServiceName purgeServiceName;
  final FQServiceName fqServiceName;
  final String folderName;
  final Service service;
  final long lastEditedTimeStamp;
  
  
  /**
   * Text placed before and after the fully qualified service name to build the message passed to
   * retryUntil.
   */
  private static final String[] retryMessageParts = new String[] { decode(""), decode("") };

  BackupServiceCallable(ServiceManager serviceManager, FQServiceName purgeServiceName, FQServiceName serviceName, String folderName, Service service, long lastEditedTimeStamp) {
    this.serviceManager = serviceManager;
    this.purgeServiceName = purgeServiceName;
    this.fqServiceName = serviceName;
    this.folderName = folderName;
    this.service = service;
    this.lastEditedTimeStamp = lastEditedTimeStamp;
  }

  @Override
  public Object call() throws Exception {
    try {
      try {
        if (purgeServiceName != null) {
          serviceManager.logger.log(Level.INFO,
              AgsadminLogCode.STARTING_TO_REMOVE_SERVER_DIRS_BACKUP_FOR_SERVICE.params(purgeServiceName.getFQSN()));
          ServiceManager.deleteServiceBackup(serviceManager, purgeServiceName);
          serviceManager.logger.log(Level.INFO,
              AgsadminLogCode.REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_SUCCESS.params(purgeServiceName.getFQSN()));
        }
      } catch (Exception e) {
        // Rethrowing sends a purge failure to the outer handler, which skips the backup and enters
        // the retry path.
        throw(e);
      }
      serviceManager.logger.log(Level.INFO,
        AgsadminLogCode.STARTING_TO_BACKUP_SERVER_DIRS_FOR_SERVICE.params(fqServiceName.getFQSN()));
      ServiceManager.backupService(serviceManager, folderName, service, lastEditedTimeStamp);
      serviceManager.logger.log(Level.INFO,
        AgsadminLogCode.SERVER_DIRS_BACKUP_SERVICE_SUCCESS.params(fqServiceName
          .getFQSN()));
    } catch (Exception e) {
      serviceManager.logger.debug(e);
      serviceManager.logger.log(Level.WARNING,
        AgsadminLogCode.SERVER_DIRS_BACKUP_SERVICE_FAILED_RETRYING.params(
          fqServiceName.getFQSN()));
      // retry for every error
      try {
        // Retries purge and backup together with the same arguments, passing 30, 5000 and the
        // composed message; if retryUntil throws, the failure is logged as SEVERE and not
        // rethrown.
        CallableUtil.retryUntil(30, 5000, retryMessageParts[0]
            + fqServiceName.getFQSN() + retryMessageParts[1]
          , new BackupServiceRetryCallable(this));
        serviceManager.logger.log(Level.WARNING,
          AgsadminLogCode.SERVER_DIRS_BACKUP_SERVICE_SUCCESS_AFTER_RETRIES
          .params(fqServiceName.getFQSN()));
      } catch (Exception e1) {
        serviceManager.logger.debug(e1);
        serviceManager.logger.log(Level.SEVERE,
          AgsadminLogCode.SERVER_DIRS_BACKUP_SERVICE_FAILED_AFTER_RETRIES
            .params(fqServiceName.getFQSN()));
      }
    }
    // Null is returned after success and after exhausted retries alike.
    return null;
  }

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles by position: index 7 gives 7 % 5 = 2, so that character is XORed with 90.
      switch (i % 5) {
        case 0:
          key = 9;
          break;
        case 1:
          key = 57;
          break;
        case 2:
          key = 90;
          break;
        case 3:
          key = 57;
          break;
        default:
          key = 31;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return new String(chars).intern();
  }}
