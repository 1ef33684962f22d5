/*
 * Checks service backup and removal, the directory cleanup thread and a context terminator thread,
 * against one site in a temporary server home with an output directory registered.
 * BackupServiceCallable receives the old and new service names; the test checks that the old
 * name's backup is gone and that the new one holds the output files and the edit time. The
 * terminator test creates a context and interrupts the thread right after starting it.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.servicelib.*;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.FileUtil;
import java.io.File;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ServiceBackupTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File root;
	private static File output;
	private static ServiceManager services;

	@BeforeClass
	public static void openSite() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		root = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		output = tmp.newFolder("output");
		FileUtil.writeStringToFile(root + "/directories/output.json",
				"{\"type\":\"OUTPUT\",\"physicalPath\":\"" + output + "\",\"virtualPath\":\"/output\"}", false);
		SiteManager.getInstance().reinitialize();
		services = SiteManager.getInstance().getServiceManager();
	}

	@Test
	public void backupCopiesTheServiceFoldersAfterPurgingTheOldNamesBackup() throws Exception {
		Service service = new Service(new ServiceTypeInfo("MapServer"));
		service.getJsonProperties().put(Service.SERVICE_NAME, "roads");
		// A tile under the service's output folder, maps/roads.MapServer.
		FileUtil.writeStringToFile(output + "/maps/roads.MapServer/tiles/t.txt", "tile", false);
		File backups = new File(root, "backups/services/maps");
		// A backup left under the old name streets, which the call must remove.
		FileUtil.writeStringToFile(backups + "/streets.MapServer/output/old.txt", "old", false);

		FQServiceName name = new FQServiceName("maps", "roads", "MapServer");
		new BackupServiceCallable(services, new FQServiceName("maps", "streets", "MapServer"), name, "maps",
				service, 42L).call();
		assertFalse(new File(backups, "streets.MapServer").exists());
		assertEquals("tile", FileUtil.readFileAsString(backups + "/roads.MapServer/output/tiles/t.txt"));
		assertEquals("42", FileUtil.readFileAsString(backups + "/roads.MapServer/lastEdited"));
		// RemoveBackupCallable deletes the whole backup folder of the named service.
		new RemoveBackupCallable(services, name).call();
		assertFalse(new File(backups, "roads.MapServer").exists());
	}

	@Test
	public void cleanupThreadDeletesTheFourFolders() throws Exception {
		// Each folder gets a nested file, so deletion has to be recursive for the folder itself to
		// go.
		File[] dirs = { tmp.newFolder("in-store"), tmp.newFolder("in-dirs"), tmp.newFolder("tmp"), tmp.newFolder("root") };
		for (File dir : dirs) {
			FileUtil.writeStringToFile(dir + "/sub/file.txt", "x", false);
		}
		Thread cleanup = new DirectoryCleanupThread(services, dirs[0].getPath(), dirs[1].getPath(),
				dirs[2].getPath(), dirs[3].getPath());
		cleanup.start();
		// The five-second join keeps the test from hanging; if the thread is still running, the
		// checks below fail.
		cleanup.join(5000);
		for (File dir : dirs) {
			assertFalse(dir.exists());
		}
	}

	@Test
	public void terminatorInterruptedInItsWaitEndsAndLeavesTheContexts() throws Exception {
		String context = "maps/roads.MapServer";
		// A context is created under the service's path so the terminator has one to act on.
		ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER, context, null);
		Thread thread = new DaemonThreadFactory(services)
				.newThread(new ContextTerminator(services, new String[] { context }));
		assertTrue(thread.isDaemon());
		// Threads from DaemonThreadFactory are daemons with a blank name.
		assertEquals("", thread.getName());
		thread.start();
		// Interrupted at once, the thread is expected to end within two seconds while the context
		// stays alive.
		thread.interrupt();
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertTrue(ServerContextFactory.isContextAlive(context));
	}
}
