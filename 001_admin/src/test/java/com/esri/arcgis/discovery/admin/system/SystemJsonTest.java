/*
 * Pins down how DeploymentConfig and Event read and write JSON. The config keeps its
 * optimized-cluster flag under the empty key. An Event, whatever fields are set, writes only its
 * link under that same key, and an array of events becomes an object holding a list of such
 * objects.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.json.JSONException;
import java.util.Date;
import org.junit.Test;

/** DeploymentConfig and Event JSON. */
public class SystemJsonTest {

	@Test
	public void deploymentConfigReadsEnablesAndWritesTheFlag() {
		DeploymentConfig cfg = new DeploymentConfig("{\"\":true}");
		assertTrue(cfg.optimizedClusterEnabled());
		cfg.disableOptimizedCluster();
		// Disabling rewrites the flag in place instead of removing it, which is why the enabled
		// text then parses back into a valid config.
		assertEquals("{\"\":false}", cfg.toJSON().toString());
		cfg.enableOptimizedCluster();
		assertTrue(new DeploymentConfig(cfg.toJSON().toString()).optimizedClusterEnabled());
	}

	@Test
	public void deploymentConfigRejectsMissingFlagAndDefaultText() {
		try {
			// A flag under a named key is not read as the flag, so construction throws.
			new DeploymentConfig("{\"optimized\":true}");
			fail();
		} catch (JSONException expected) {
		}
		try {
			new DeploymentConfig(); // parses its blank default text
			fail();
		} catch (JSONException expected) {
		}
	}

	private static Event event(String link) {
		Event e = new Event();
		e.setPublishedDate(new Date(0));
		e.setTitle(Event.EVENT_SERVICE_STARTED);
		e.setAuthor("admin");
		e.setDescription("started");
		e.setLink(link);
		return e;
	}

	@Test
	public void eventJSONKeepsOnlyTheLink() {
		assertEquals("{\"\":\"/services/a\"}", Event.toJSON(event("/services/a")).toString());
		assertEquals("{\"\":[{\"\":\"/a\"},{\"\":\"/b\"}]}",
				Event.toJSON(new Event[] { event("/a"), event("/b") }).toString());
	}

	@Test
	public void eventWithoutDateIsWritten() {
		// No date or link is set, yet writing succeeds, with an empty string as the sole value.
		assertEquals("{\"\":\"\"}", Event.toJSON(new Event()).toString());
	}
}
