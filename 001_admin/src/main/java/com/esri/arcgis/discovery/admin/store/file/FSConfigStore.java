package com.esri.arcgis.discovery.admin.store.file;

/**
 * The file-system config store's earlier class name. Connections that still name it are
 * opened with {@link com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence}.
 */
public class FSConfigStore {
}
