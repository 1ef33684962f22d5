/*
 * FileFilter that drops regular files named with a fixed suffix, decoded at class load.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;

/**
 * Rejects regular files which end with the suffix; accepts everything else.
 */
class SuffixExcludeFileFilter implements FileFilter {
  final ServiceManager serviceManager;

  private static final String suffix = decode("");

  SuffixExcludeFileFilter(ServiceManager serviceManager) {
    this.serviceManager = serviceManager;
  }

  @Override
  public boolean accept(File pathname) {
    // Only regular files are tested: a directory whose name ends with the suffix is kept, and so
    // is a path that does not exist, since isFile returns false for it.
    return !(pathname.isFile() && pathname.getName().endsWith(suffix));
  }

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Index i uses the key for i % 5, so index 9 falls to the default and uses 75.
      switch (i % 5) {
        case 0:
          key = 107;
          break;
        case 1:
          key = 43;
          break;
        case 2:
          key = 55;
          break;
        case 3:
          key = 45;
          break;
        default:
          key = 75;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }}
