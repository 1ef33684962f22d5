package com.esri.arcgis.discovery.admin.services;

/**
 * The service extensions deployed to the site.
 */
public class ExtensionManager {
}
