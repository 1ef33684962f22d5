/*
 * FileFilter that keeps directories; a path that does not exist is rejected because isDirectory
 * returns false for it.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only directories.
 */
class DirectoryFilter implements FileFilter {
  final ServiceManager serviceManager;

  DirectoryFilter(ServiceManager serviceManager) {
    this.serviceManager = serviceManager;
  }

  @Override
  public boolean accept(File file) {
    return file.isDirectory();
  }}
