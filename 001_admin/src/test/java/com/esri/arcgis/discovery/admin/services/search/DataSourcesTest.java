/*
 * Checks how DataSources parses path lists from JSON text or from a bracketed fallback, and how it
 * writes them back to JSON and to lists. It also checks how IndexingStatus copies a property map
 * into JSON. Every test builds its values directly, with no site or store.
 */
package com.esri.arcgis.discovery.admin.services.search;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

/** DataSources and IndexingStatus. */
public class DataSourcesTest {

	@Test
	public void pathsAreTakenFromTheParsedText() throws Exception {
		// The Java literal holds JSON escapes, so the parsed paths are C:\data\a and /data/"b".
		assertEquals(Arrays.asList("C:\\data\\a", "/data/\"b\""),
				new DataSources("{\"\":[\"C:\\\\data\\\\a\",\"/data/\\\"b\\\"\"]}").getDataPaths());
		assertEquals(Arrays.asList("a", "b"), new DataSources("paths [ab]").getDataPaths()); // not JSON: split at a blank delimiter
		DataSources ds = new DataSources(Arrays.asList("/data/a", "/data/b"));
		// The toJSON-then-fromJSON round trip keeps both paths and their order.
		assertEquals(ds.getDataPaths(), DataSources.fromJSON(DataSources.toJSON(ds).toString()).getDataPaths());
		ds = new DataSources(Collections.<String>emptyList());
		// An empty list also comes back empty, even though toJSON writes one blank entry for it,
		// as toJSONAndToArray shows.
		assertTrue(DataSources.fromJSON(DataSources.toJSON(ds).toString()).getDataPaths().isEmpty());
	}

	@Test
	public void badTextIsRejected() throws Exception {
		try {
			new DataSources("{\"folders\":[]}");
			fail();
		} catch (Exception e) {
			// A JSON object that lacks the expected attribute is rejected with the
			// missing-attribute message.
			assertTrue(e.getMessage().startsWith(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.message()));
		}
		try {
			new DataSources("plain"); // no brackets for the fallback either: the parse error is given
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void toJSONAndToArray() throws Exception {
		JSONObject json = DataSources.toJSON(new DataSources(Arrays.asList("/data/a", "/data/b")));
		assertEquals("{\"\":[\"/data/a\",\"/data/b\"]}", json.toString());
		assertEquals(Arrays.asList("/data/a", "/data/b"), DataSources.toArray(json));
		// An empty list is written as an array holding a single blank string.
		assertEquals("{\"\":[\"\"]}",
				DataSources.toJSON(new DataSources(Collections.<String>emptyList())).toString());
		try {
			DataSources.toArray(new JSONObject()); // throws before the null check
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void indexingStatusToJSON() throws Exception {
		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("IndexingStatus", "RUNNING");
		props.put("StartTime", "10:00");
		JSONObject json = IndexingStatus.toJSON(new IndexingStatus(props));
		// Each map entry becomes a JSON string under the same key.
		assertEquals("RUNNING", json.getString("IndexingStatus"));
		assertEquals("10:00", json.getString("StartTime"));
		// A null map gives an empty object.
		assertEquals("{}", IndexingStatus.toJSON(new IndexingStatus(null)).toString());
	}
}
