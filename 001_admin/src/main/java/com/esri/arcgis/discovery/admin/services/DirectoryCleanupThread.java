/*
 * Deletes up to four directory trees on its own thread once started, in the order incoming store,
 * incoming dirs, temporary dir, temporary root, skipping any null path.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.util.FileUtil;

/**
 * Thread to delete the incoming and temporary dirs in the background. 
 */
class DirectoryCleanupThread extends Thread {
  final ServiceManager serviceManager;
  final String incomingStorePath;
  final String incomingDirsPath;
  final String tmpDir;
  final String tmpDirRoot;

  DirectoryCleanupThread(ServiceManager serviceManager, String incomingStorePath,
      String incomingDirsPath, String tmpDir, String tmpDirRoot) {
    this.serviceManager = serviceManager;
    this.incomingStorePath = incomingStorePath;
    this.incomingDirsPath = incomingDirsPath;
    this.tmpDir = tmpDir;
    this.tmpDirRoot = tmpDirRoot;
  }

  @Override
  public void run() {
    try {
      try {
        if (incomingStorePath != null) {
          FileUtil.deleteDir(incomingStorePath);
        }
      } catch (Exception e1) {
        // Rethrowing sends the error to the outer handler, so a failed delete stops all later
        // deletes; for example, if incomingDirsPath fails, tmpDir and tmpDirRoot are left in
        // place.
        throw(e1);
      }
      try {
        if (incomingDirsPath != null) {
          FileUtil.deleteDir(incomingDirsPath);
        }
      } catch (Exception e1) {
        throw(e1);
      }
      try {
        if (tmpDir != null) {
          FileUtil.deleteDir(tmpDir);
        }
      } catch (Exception e1) {
        throw(e1);
      }
      try {
        if (tmpDirRoot != null) {
          FileUtil.deleteDir(tmpDirRoot);
        }
      } catch (Exception e1) {
        throw(e1);
      }
      
    } catch (Exception e) {
      // Errors are only logged at debug level, and run returns normally either way.
      serviceManager.logger.debug(e);
    }
  }}
