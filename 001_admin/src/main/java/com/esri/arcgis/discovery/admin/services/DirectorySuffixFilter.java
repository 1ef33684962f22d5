/*
 * FileFilter for directories named with a fixed suffix, decoded once at class load.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts a directory only if its name ends with the suffix.
 */
class DirectorySuffixFilter implements FileFilter {
  final ServiceManager serviceManager;

  private static final String suffix = decode("");

  DirectorySuffixFilter(ServiceManager serviceManager) {
    this.serviceManager = serviceManager;
  }

  @Override
  public boolean accept(File file) {
    // Both tests must hold: a regular file ending with the suffix is rejected, as is a missing
    // path; endsWith is case-sensitive and checks only the last path component.
    return (file.isDirectory() && file.getName().endsWith(suffix));
  }

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key repeats every five characters, so index 5 reuses the key of index 0, which is 4.
      switch (i % 5) {
        case 0:
          key = 4;
          break;
        case 1:
          key = 82;
          break;
        case 2:
          key = 72;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 86;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }}
