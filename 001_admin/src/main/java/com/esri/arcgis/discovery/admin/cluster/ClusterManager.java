package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The site's clusters, as its config store holds them.
 */
public class ClusterManager {
	private final ConfigStore store;

	public ClusterManager(ConfigStore store) {
		this.store = store;
	}

	public Cluster[] getAllClusters() throws AdminException {
		return store.getAllClusters();
	}

	/**
	 * @return the cluster, or {@code null} if there is no such cluster
	 */
	public Cluster getCluster(String clusterName) throws AdminException {
		// A null name gives null without asking the store.
		return clusterName == null ? null : store.getCluster(clusterName);
	}
}
