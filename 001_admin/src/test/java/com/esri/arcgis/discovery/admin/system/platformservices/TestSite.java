package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.*;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.*;

import java.io.File;
import java.nio.file.Files;

/** A site in a test's server home: records are written to the store before anything reads them. */
final class TestSite {
	/**
	 * The fully qualified local host name, used as this machine's name in the site.
	 */
	static final String LOCAL = AGSIPUtil.getFQLocalHost();
	static File root;

	/** Opens the site with the token settings and the machines, all started. */
	static void open(File home, String... machines) throws Exception {
		System.setProperty("server.home", home.getPath());
		// The connection string is resolved under server.home, so the property must be set first.
		root = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		// Token settings are written on every open; a test that deletes them reopens the site to
		// get them back.
		write("security/token", "{\"type\":\"BUILTIN\",\"properties\":{\"\":\"60\"}}");
		for (String name : machines) {
			machine(name);
		}
		// Reinitialize comes last, so the site reads the records just written.
		SiteManager.getInstance().reinitialize();
	}

	static void write(String record, String json) throws Exception {
		FileUtil.writeStringToFile(new File(root, record + ".json").getPath(), json, false);
	}

	static void machine(String name) throws Exception {
		// Every machine gets port 1 and synchronize false.
		write("machines/" + name, "{\"machineName\":\"" + name + "\",\"adminURL\":\"http://" + name
				+ ":1/server/admin\",\"configuredState\":\"STARTED\",\"synchronize\":false}");
	}

	/** A service whose blank-keyed setting, its id and provider, is the id. */
	static void service(String id, PlatformServiceType type, State state) throws Exception {
		write("platformservices/" + id, "{\"type\":\"" + type + "\",\"\":\"" + id + "\"}");
		if (state != null) {
			// With no state there is no state record, and stored() would fail for that id.
			write("platformservice-states/" + id, "{\"state\":\"" + state + "\"}");
		}
	}

	static State stored(String id) throws Exception {
		File file = new File(root, "platformservice-states/" + id + ".json");
		// Reads the state straight from the file the store last wrote, not through the site.
		return State.valueOf(new JSONObject(new String(Files.readAllBytes(file.toPath()))).getString("state"));
	}
}
