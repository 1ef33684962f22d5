package com.esri.arcgis.discovery.admin.cluster;

/**
 * A cluster of the site's machines that services are assigned to.
 */
public class Cluster {
	/**
	 * What is known of a cluster.
	 */
	public static class ClusterInfo {
		private final String clusterName;

		/**
		 * Package-private, so only code in this package creates a ClusterInfo.
		 */
		ClusterInfo(String clusterName) {
			this.clusterName = clusterName;
		}

		public String getClusterName() {
			return clusterName;
		}
	}

	private final ClusterInfo clusterInfo;
	private final String[] machines;

	public Cluster(String clusterName, String[] machines) {
		this.clusterInfo = new ClusterInfo(clusterName);
		// The array is stored as given, so later changes the caller makes to it show up here.
		this.machines = machines;
	}

	public ClusterInfo getClusterInfo() {
		return clusterInfo;
	}

	/**
	 * @return the names of the cluster's machines
	 */
	public String[] getMachines() {
		// Returns a copy, so callers cannot change the cluster's machine list.
		return machines.clone();
	}
}
