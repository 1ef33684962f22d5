package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.servicelib.ServerContextFactory;

/**
 * Runnable to wait for a specified time and then shut down the specified contexts. 
 *
 */
class ContextTerminator implements Runnable {
  final ServiceManager serviceManager;
  final String[] contextIDs;
  
  ContextTerminator(ServiceManager serviceManager, String[] contextIDs) {
    this.serviceManager = serviceManager;
    this.contextIDs = contextIDs;
  }
  
  @Override
  public void run() {
    try {
      Thread.sleep(5 * 60000);
      for (String contextID : contextIDs) {
        try {
          ServerContextFactory.terminateContext(contextID);
        } catch (Exception e) {
        }
      }
    } catch(Exception e) {
    }
  }}
