/*
 * FileFilter that keeps directories whose names lack a fixed prefix, with the prefix decoded once
 * when the class loads.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only directories, which do not start with the prefix.
 *
 */
class DirectoryNotPrefixedFilter implements FileFilter {
  final ServiceManager serviceManager;

  private static final String prefix = decode("");

  DirectoryNotPrefixedFilter(ServiceManager serviceManager) {
    this.serviceManager = serviceManager;
  }

  @Override
  public boolean accept(File file) {
    // isDirectory is tested first, so regular files are rejected whatever their name; startsWith
    // compares case-sensitively against the last path component only.
    return (file.isDirectory() && !file.getName().startsWith(prefix));
  }

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key is chosen by position modulo 5, for example index 6 uses key 105.
      switch (i % 5) {
        case 0:
          key = 48;
          break;
        case 1:
          key = 105;
          break;
        case 2:
          key = 39;
          break;
        case 3:
          key = 107;
          break;
        default:
          key = 125;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
