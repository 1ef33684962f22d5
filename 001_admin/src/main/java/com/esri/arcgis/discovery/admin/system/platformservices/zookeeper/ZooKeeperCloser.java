package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import java.io.Closeable;
import java.io.IOException;

import org.apache.zookeeper.ZooKeeper;

/**
 * Provides a wrapper around a {@link ZooKeeper} object which provides that class with the ability to be handled as a 
 * {@link Closeable} object in the same way as any other resource being managed and closed in a try-with-resources
 * style block.
 *
 */
public class ZooKeeperCloser implements Closeable {

	private ZooKeeper keeper;

	public ZooKeeperCloser(ZooKeeper zk) {
		keeper = zk;
	}
	
	/**
	 * Returns the {@link ZooKeeper} object that is managed and which will be closed when the {@link Closeable#close()} method is called.
	 * 
	 * @return The {@link ZooKeeper} object that will be closed.
	 */
	public ZooKeeper getZooKeeper() {
		return keeper;
	}

	/**
	 * Encapsulates a simple try/catch block around the {@link ZooKeeper#close()} method.
	 * 
	 * @param keeper The {@link ZooKeeper} object to close.
	 */
	private void closeKeeper(ZooKeeper keeper)
	{
		if (keeper != null) try { keeper.close(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	/** 
	 * Closes the referenced {@link ZooKeeper} object.
	 * 
	 * @see Closeable#close()
	 */
	@Override
	public void close() throws IOException {
		closeKeeper(keeper);
	}

}
