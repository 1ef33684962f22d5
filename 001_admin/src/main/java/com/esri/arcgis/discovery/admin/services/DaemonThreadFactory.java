package com.esri.arcgis.discovery.admin.services;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory that sets the threads to be daemon threads (so they
 * do not prevent JVM shutdown).
 */
class DaemonThreadFactory implements ThreadFactory {
  final ServiceManager serviceManager;

  private static final String threadName = decode("");

  DaemonThreadFactory(ServiceManager serviceManager) {
    this.serviceManager = serviceManager;
  }

  @Override
  public Thread newThread(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.setName(threadName);
    return t;
  }

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 1;
          break;
        case 1:
          key = 52;
          break;
        case 2:
          key = 8;
          break;
        case 3:
          key = 11;
          break;
        default:
          key = 111;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
