/*
 * Performs one retry attempt for BackupServiceCallable, repeating its optional purge and then its
 * backup with that callable's fields.
 */
package com.esri.arcgis.discovery.admin.services;

import java.util.concurrent.Callable;

/**
 * The backup service callable which will retry actually backing up the service dirs.
 */
class BackupServiceRetryCallable implements Callable<Boolean> {
  final BackupServiceCallable callable;

  BackupServiceRetryCallable(BackupServiceCallable callable) {
    this.callable = callable;
  }

  @Override
  public Boolean call() throws Exception {
    try {
      try {
        if (callable.purgeServiceName != null) {
          ServiceManager.deleteServiceBackup(callable.serviceManager, callable.purgeServiceName);
        }
      } catch (Exception e) {
        throw e;
      }
      ServiceManager.backupService(callable.serviceManager, callable.folderName, callable.service, callable.lastEditedTimeStamp);
      // TRUE is returned only when both steps complete; an exception from either step is swallowed
      // and yields FALSE.
      return Boolean.TRUE;
    } catch (Exception e) {
    }
    return Boolean.FALSE;
  }}
