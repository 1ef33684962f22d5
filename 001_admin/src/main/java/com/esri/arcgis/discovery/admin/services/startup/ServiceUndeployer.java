package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.util.IPUtil;

/**
 * Takes a service off machines: the service runtime on this machine ends its context.
 */
public class ServiceUndeployer {
	private final FQServiceName fqServiceName;

	public ServiceUndeployer(FQServiceName fqServiceName) {
		this.fqServiceName = fqServiceName;
	}

	/**
	 * @param waitTillStopped not used: the runtime ends a context at once
	 */
	public void undeployService(ServerMachine[] machines, boolean waitTillStopped) {
		for (ServerMachine machine : machines) {
			if (machine != null && IPUtil.isLocalHost(machine.getMachineName())) {
				ServerContextFactory.terminateContext(fqServiceName.getFQSN());
			}
		}
	}
}
