/*
 * Deletes the server-directory backup of one service as a Callable task. call tries
 * ServiceManager.deleteServiceBackup once. On any exception it logs at debug and warning levels
 * and hands a RemoveBackupRetryCallable, which reads this object's fields, to
 * CallableUtil.retryUntil. Success after retries is logged as a warning and exhaustion as SEVERE,
 * so the outcome is visible only in the log.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.admin.util.CallableUtil;

import java.util.concurrent.Callable;

/**
 * The callable which will actually delete the service directory backup.
 */
class RemoveBackupCallable implements Callable {
  final ServiceManager serviceManager;
  final FQServiceName fqServiceName;
  
  /**
   * Text placed before and after the service name to form the message given to retryUntil.
   */
  private static final String[] retryMessageParts = new String[] { decode(""), decode("") };

  RemoveBackupCallable(ServiceManager serviceManager, FQServiceName fqServiceName) {
    this.serviceManager = serviceManager;
    this.fqServiceName = fqServiceName;
  }

  @Override
  public Object call() throws Exception {
    try {
      serviceManager.logger.log(Level.INFO,
          AgsadminLogCode.STARTING_TO_REMOVE_SERVER_DIRS_BACKUP_FOR_SERVICE.params(fqServiceName.getFQSN()));
      ServiceManager.deleteServiceBackup(serviceManager, fqServiceName);
      serviceManager.logger.log(Level.INFO,
          AgsadminLogCode.REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_SUCCESS.params(fqServiceName
              .getFQSN()));
    } catch (Exception e) {
      serviceManager.logger.debug(e);
      serviceManager.logger.log(Level.WARNING,
              AgsadminLogCode.REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_FAILED_RETRYING.params(fqServiceName.getFQSN()));
      // for every error using a retry
      try {
        // Passes 30 and 5000 with the message; the retry callable signals failure by returning
        // FALSE instead of throwing.
        CallableUtil.retryUntil(30, 5000, retryMessageParts[0]+fqServiceName.getFQSN()+retryMessageParts[1],
            new RemoveBackupRetryCallable(this));
        serviceManager.logger.log(Level.WARNING, AgsadminLogCode.REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_SUCCESS_AFTER_RETRIES.params(fqServiceName.getFQSN()));
      } catch (Exception e1) {
        serviceManager.logger.debug(e1);
        serviceManager.logger.log(Level.SEVERE, AgsadminLogCode.REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_FAILED_AFTER_RETRIES.params(fqServiceName.getFQSN()));
      }
    }
    // Null is returned whether deletion succeeded at once, after retries, or not at all.
    return null;
  }

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 5;
          break;
        case 1:
          key = 108;
          break;
        case 2:
          key = 22;
          break;
        case 3:
          key = 11;
          break;
        default:
          key = 55;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }}
