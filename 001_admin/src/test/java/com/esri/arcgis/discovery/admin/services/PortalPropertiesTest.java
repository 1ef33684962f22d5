/*
 * Checks how PortalProperties reads the first item id from a list kept under the blank key, and
 * what it does when that key is missing from the input.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.json.JSONException;
import org.junit.Test;

public class PortalPropertiesTest {

	@Test
	public void firstItemIdIsReadFromTheFirstItem() {
		assertEquals("id1", new PortalProperties("{\"\":[{\"\":\"id1\"},{\"\":\"id2\"}]}").getFirstItemId());
		// An empty list gives a blank id rather than an exception.
		assertEquals("", new PortalProperties("{\"\":[]}").getFirstItemId());
	}

	@Test
	public void withoutItemsTheHostedFlagIsReadAsTheItemList() {
		// every constructor puts false under the blank key when it is missing
		PortalProperties props = new PortalProperties("{}");
		assertEquals("{\"\":false}", props.toString());
		try {
			// The blank key holds false rather than a list, so reading the first item throws.
			props.getFirstItemId();
			fail();
		} catch (JSONException expected) {
		}
		try {
			new PortalProperties().getFirstItemId();
			fail();
		} catch (JSONException expected) {
		}
	}
}
