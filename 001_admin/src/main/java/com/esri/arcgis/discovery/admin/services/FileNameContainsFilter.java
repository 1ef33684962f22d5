package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;

/**
 * A simple filter that returns <tt>true</tt> if the specified file name contains the
 * token after its first character.
 */
final class FileNameContainsFilter implements FileFilter {
  private static final String token = decode("");

  @Override
  public boolean accept(File file) {
    return file.getName().lastIndexOf(token) > 0;
  }

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 102;
          break;
        case 1:
          key = 95;
          break;
        case 2:
          key = 56;
          break;
        case 3:
          key = 63;
          break;
        default:
          key = 58;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
