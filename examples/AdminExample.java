import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;

import java.io.File;

/**
 * Opens the site of the server home named on the command line, making its default config
 * store connection first if there is none, and prints the site's state.
 */
public class AdminExample {
	public static void main(String[] args) throws Exception {
		System.setProperty("server.home", new File(args.length > 0 ? args[0] : "server-home").getAbsolutePath());
		if (!new File(ConfigStoreFactory.getDefaultConnection(false).getConnectionString()).exists()) {
			try {
				ConfigStoreFactory.createDefaultConnection();
				System.out.println("default connection made");
			} catch (Exception e) {
				System.out.println("default connection not written: " + e);
			}
		}
		SiteManager site = SiteManager.getInstance();
		System.out.println("site ready: " + site.isSiteReady());
		System.out.println("site configured: " + site.isSiteConfigured());
		if (site.isSiteReady()) {
			for (ServerMachine machine : site.getServerMachineManager().getAllServerMachines()) {
				System.out.println("server machine: " + machine.getMachineName() + " " + machine.getAdminURL());
			}
		}
	}
}
