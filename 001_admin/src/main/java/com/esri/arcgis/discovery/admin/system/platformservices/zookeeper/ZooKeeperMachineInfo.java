/*
 * Holds a machine name and a machine ID that are set only in the constructor and read back through
 * getters, with no setters.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

public class ZooKeeperMachineInfo {

	private String machineName;
	private String machineID;
	
	public ZooKeeperMachineInfo(String machineName, String machineID){
		this.machineName = machineName;
		this.machineID = machineID;
	}
	
	public String getMachineName(){
		return machineName;
	}
	public String getMachineID(){
		return machineID;
	}
	
}
