package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

/**
 * Accepts only files whose name contains the infix after its first character.
 * Rejects files, which are found in the data source map. 
 */
class UnmappedFileFilter implements FileFilter {
  final ServiceManager serviceManager;
  final Map dataSourceMap;

  private static final String infix = decode("");

  UnmappedFileFilter(ServiceManager serviceManager, Map dataSourceMap) {
    this.serviceManager = serviceManager;
    this.dataSourceMap = dataSourceMap;
  }

  @Override
  public boolean accept(File file) {
    if (file.getName().lastIndexOf(infix) > 0) {
      return dataSourceMap.get(file.getPath()) == null;
    }
    return false;
  }

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 87;
          break;
        case 1:
          key = 80;
          break;
        case 2:
          key = 52;
          break;
        case 3:
          key = 60;
          break;
        default:
          key = 9;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
