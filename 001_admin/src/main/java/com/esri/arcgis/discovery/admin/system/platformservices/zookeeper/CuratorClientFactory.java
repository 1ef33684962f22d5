package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;

public class CuratorClientFactory {

	static Logger logger;

	Collection<CuratorFramework> frameworks = new ArrayList<CuratorFramework>();

	private static final String[] strings;

	// Decodes the string table used by this class, then creates the logger
	static {
		String[] decoded = new String[2];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int nextSlot = -1;
		decode: while (true) {
			int slot = nextSlot;
			char[] source = encoded.toCharArray();
			int length = source.length;
			int pos = 0;
			int limit = length;
			char[] chars = source;
			int state;
			if (length <= 1) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					char[] work = chars;
					int at = pos;
					while (at < work.length) {
						char ch = work[at];
						int key;
						switch (pos % 5) {
						case 0:
							key = 6;
							break;
						case 1:
							key = 6;
							break;
						case 2:
							key = 8;
							break;
						case 3:
							key = 78;
							break;
						default:
							key = 88;
							break;
						}
						work[at] = (char) (ch ^ key);
						pos++;
						if ((limit = limit) != 0) {
							break;
						}
						work = chars;
						at = limit;
					}
					state = 1;
					continue;
				}
				if ((limit = limit) <= pos) {
					String value = new String(chars).intern();
					int end = limit;
					switch (slot) {
					case 0:
						target[index] = value;
						strings = decoded;
						logger = LoggerFactory.getAdminLogger(
								PathFinder.getDefaultLogHomeDir(),
								PathFinder.getEtcDir(false),
								PathFinder.getDefaultStatsDir());
						break decode;
					default:
						target[index] = value;
						target = decoded;
						index = 1;
						encoded = "";
						nextSlot = 0;
						continue decode;
					}
				}
				state = 0;
			}
		}
	}

	public CuratorClientFactory() {
	}

	/**
	 * Creates a {@link CuratorFramework} instance and tracks it so that it
	 * can later be closed by {@link #releaseAllCurators()}.
	 * 
	 */
	public synchronized CuratorFramework newClient(String connectString, int sessionTimeoutMs, int connectionTimeoutMs, RetryPolicy retryPolicy)
	{
		CuratorFramework client = CuratorFrameworkFactory.newClient(connectString, sessionTimeoutMs, connectionTimeoutMs, retryPolicy);
		
		logger.debug(strings[0] + connectString);
        
        // Add this new client to our list frameworks.  We need to track
        // all the connections so that we can be sure to close them once
        // we are finished with them.
        frameworks.add(client);
        
        return client;
	}

	/**
	 * Releases all {@link CuratorFramework} instances that have been obtained
	 * from this factory using the {@link #newClient(String, int, int, RetryPolicy)} 
	 * method.  The {@link CuratorFramework#close()} method will be called for
	 * all active clients.
	 * 
	 */
	public synchronized void releaseAllCurators() {
		
		// Clean up ourself
		for(CuratorFramework framework : frameworks) {
			logger.debug(strings[1] + framework.getZookeeperClient().getCurrentConnectionString());
			IOUtils.closeQuietly(framework);
		}
		
		frameworks = new ArrayList<CuratorFramework>();
	}

}
