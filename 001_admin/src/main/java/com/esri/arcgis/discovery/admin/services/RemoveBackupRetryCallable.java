/*
 * Makes one retry attempt of the deletion for RemoveBackupCallable, using its service manager and
 * service name.
 */
package com.esri.arcgis.discovery.admin.services;

import java.util.concurrent.Callable;

/**
 * The callable which will retry actually deleting the service dirs backup.
 */
class RemoveBackupRetryCallable implements Callable<Boolean> {
  final RemoveBackupCallable callable;

  RemoveBackupRetryCallable(RemoveBackupCallable callable) {
    this.callable = callable;
  }

  @Override
  public Boolean call() throws Exception {
    try {
      ServiceManager.deleteServiceBackup(callable.serviceManager, callable.fqServiceName);
      // Any exception is swallowed and reported as FALSE.
      return Boolean.TRUE;
    } catch (Exception e) {
    }
    return Boolean.FALSE;
  }}
