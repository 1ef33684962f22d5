/*
 * Polls the owning service's node-down check on each timer tick and counts down a one-shot latch
 * when it reports down; exceptions are only printed and logged.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

class ProbeTask extends TimerTask {
	final CountDownLatch crashSignal;
	final RabbitMQ owner;

	ProbeTask(RabbitMQ owner, CountDownLatch crashSignal) {
		this.owner = owner;
		this.crashSignal = crashSignal;
	}

	@Override
	public void run() {
		try {
			if(owner.isNodeDown()) {
				crashSignal.countDown();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			RabbitMQ.logger.debug(e.getMessage());
		}
	}	

}
