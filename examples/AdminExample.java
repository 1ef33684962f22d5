import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.plugins.AutomaticMachineRenameObserver;
import com.esri.arcgis.discovery.admin.plugins.ConfigSynchronizer;
import com.esri.arcgis.discovery.admin.plugins.LogFileLimiter;
import com.esri.arcgis.discovery.admin.plugins.LogServiceObserver;
import com.esri.arcgis.discovery.admin.plugins.RelationalDatastoreObserver;
import com.esri.arcgis.discovery.admin.plugins.ServerConfigObserver;
import com.esri.arcgis.discovery.admin.plugins.VerifyMachineRegistrationObserver;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Opens the site of the server home named on the command line, making its default config
 * store connection first if there is none, and prints the site's state; then does the node
 * agent's part: takes each plug-in and observer through its steps in the node agent's order and
 * prints what each gave.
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

		Map<String, String> properties = new HashMap<String, String>();
		NodeAgentContext context = new NodeAgentContext(LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()), properties);
		NodeAgentPlugin[] plugins = { new ConfigSynchronizer(), new LogFileLimiter() };
		NodeAgentObserver[] observers = { new AutomaticMachineRenameObserver(), new LogServiceObserver(),
				new RelationalDatastoreObserver(), new ServerConfigObserver(), new VerifyMachineRegistrationObserver() };
		for (NodeAgentObserver observer : observers) {
			step(observer, "load", () -> { observer.load(properties, context); return null; });
			step(observer, "install", () -> { observer.install(); return null; });
		}
		for (NodeAgentPlugin plugin : plugins) {
			step(plugin, "load", () -> { plugin.load(properties, context); return null; });
			step(plugin, "install", () -> { plugin.install(); return null; });
		}
		for (NodeAgentObserver observer : observers) {
			step(observer, "beforeStart", observer::beforeStart);
		}
		for (NodeAgentPlugin plugin : plugins) {
			step(plugin, "start", () -> { plugin.start(); return null; });
			if (plugin.isPeriodicTask()) {
				step(plugin, "run every " + plugin.getPeriodicInterval() + " minutes, once", () -> { ((Runnable) plugin).run(); return null; });
			}
		}
		for (NodeAgentObserver observer : observers) {
			step(observer, "afterStart", () -> { observer.afterStart(); return null; });
		}
		for (NodeAgentObserver observer : observers) {
			step(observer, "beforeStop", () -> { observer.beforeStop(); return null; });
		}
		for (NodeAgentPlugin plugin : plugins) {
			step(plugin, "stop", () -> { plugin.stop(); return null; });
		}
		for (NodeAgentObserver observer : observers) {
			step(observer, "afterStop", () -> { observer.afterStop(); return null; });
		}
	}

	private static void step(Object part, String name, Callable<Object> call) {
		String step = part.getClass().getSimpleName() + " " + name;
		try {
			Object result = call.call();
			System.out.println(step + ": " + (result == null ? "done" : result));
		} catch (Exception e) {
			System.out.println(step + ": failed: " + e);
		}
	}
}
