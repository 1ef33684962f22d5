/*
 * Checks that RelationalDatastoreObserver.afterStop deletes the driver jars named in the
 * unregistered-driver list file, one path per line. A listed path that does not exist does not
 * stop the entries after it from being deleted.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.Assert.assertArrayEquals;

import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.util.*;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RelationalDatastoreObserverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void afterStopDeletesTheListedDriversAndTheList() throws Exception {
		// Set before any PathFinder call, so the types folder and the list file land in the
		// temporary folder.
		System.setProperty("server.home", tmp.getRoot().getPath());
		File types = new File(PathFinder.getRelationalTypesDir(true));
		for (String name : new String[] { "kept.jar", "a.jar", "b.jar" }) {
			new File(types, name).createNewFile();
		}
		FileUtil.writeStringToFile(PathFinder.getUnregisteredDriverFileName(),
				types + "/a.jar\n" + types + "/missing.jar\n" + types + "/b.jar\n", false);
		RelationalDatastoreObserver observer = new RelationalDatastoreObserver();
		observer.load(Map.of(), new NodeAgentContext(LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()), Map.of()));
		observer.afterStop();
		// Only the unlisted jar remains in the types folder.
		assertArrayEquals(new String[] { "kept.jar" }, types.list());
	}
}
