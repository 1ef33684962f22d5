/*
 * Pins how DataItemValidationResult and RelationalDatastoreType read and write JSON. The inputs
 * are hand-written objects in which every key is the same, so fields that would have separate keys
 * in real data all read one value. Results are checked against JSONObject's string form. The error
 * cases pin the exception that each reader throws on empty or mismatched input.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** DataItemValidationResult and RelationalDatastoreType. */
public class DataspaceJsonTest {

	@Test
	public void validationResultsFromJSON() throws Exception {
		List<DataItemValidationResult> res = DataItemValidationResult
				.convertFromJSON(new JSONObject("{\"\":[{\"\":\"bad\"},{\"\":\"\"}]}"));
		assertEquals(2, res.size());
		DataItemValidationResult bad = res.get(0);
		assertEquals("bad", bad.getDataItem());
		assertEquals("bad", bad.getDataPath());
		assertEquals("bad", bad.getMessage());
		assertFalse(bad.isValid());
		assertTrue(res.get(1).isValid()); // only a blank value equals the blank success state
		assertEquals(Arrays.asList(bad), DataItemValidationResult.getAllInvalid(res));
		// The summary starts with the store-validation message and the given name. It then gives
		// the item-validation message with item, path and message for each invalid result, and it
		// is empty when no result is invalid.
		String text = DataItemValidationResult.convertToString(res, "m1");
		assertTrue(text.startsWith(AgsadminLogCode.IMPORT_SITE_DATA_STORE_VALIDATION_FAILED.message() + " m1 "));
		assertTrue(text.contains(AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALIDATION_MSG.message() + " bad bad bad"));
		assertEquals("", DataItemValidationResult.convertToString(res.subList(1, 2), "m1"));
	}

	@Test
	public void invalidResultReadsBackAsValid() throws Exception {
		DataItemValidationResult r = new DataItemValidationResult("item", "/data/item");
		assertEquals("{}", r.toJSON().toString()); // null message removes the one blank key
		r.putIsValid(false);
		// Marking a result invalid sets its message to empty text rather than leaving it null.
		assertEquals("", r.getMessage());
		// convertToJSON1 wraps the one result in a list, and the name argument does not appear in
		// the output.
		JSONObject json = DataItemValidationResult.convertToJSON1(r, "m1");
		assertEquals("{\"\":[{\"\":\"\"}]}", json.toString());
		DataItemValidationResult back = DataItemValidationResult.convertFromJSON1(json);
		// The message read back equals the success value, so the result counts as valid again.
		assertTrue(back.isValid());
		assertEquals("", back.getDataItem());
	}

	@Test
	public void validationResultErrorPaths() throws Exception {
		try {
			// An empty list makes the single-result reader throw IndexOutOfBoundsException at its
			// first element.
			DataItemValidationResult.convertFromJSON1(new JSONObject("{\"\":[]}"));
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
		try {
			// An object without the expected key makes fromJSON throw the JSON library's own
			// exception.
			DataItemValidationResult.fromJSON(new JSONObject("{}"));
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void datastoreTypeReadsEveryFieldFromTheOneNestedValue() {
		// Name, id and dialect class all read this one nested string, because each getter looks
		// under the same key.
		RelationalDatastoreType t = new RelationalDatastoreType("{\"\":{\"\":{\"\":\"sqlite\"}}}");
		assertEquals("sqlite", t.getName());
		assertEquals("sqlite", t.getId());
		assertEquals("sqlite", t.getDialectClass());
		assertNull(t.getUserDefinedProperties());
		assertNull(t.getUploadedItemId());
		assertTrue(t.isCustom());
		assertFalse(t.isValid()); // a name and a property list cannot both sit under one key
		// Compare the next test, where the same position holds a list and the public JSON carries
		// that list.
		assertEquals("{}", t.getPublicJson().toString());
		try {
			// Admin properties cannot be read from this shape, and the getter throws
			// JSONException.
			t.getAdminProperties();
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void datastoreTypeUserDefinedProperties() {
		RelationalDatastoreType t = new RelationalDatastoreType("{\"\":{\"\":{\"\":[{\"\":\"user\"}]}}}");
		assertEquals(1, t.getUserDefinedProperties().length());
		// The lookup matches the single entry by its value, and a name with no entry gives null.
		assertNotNull(t.getUserDefinedProperty("user"));
		assertNull(t.getUserDefinedProperty("password"));
		assertFalse(t.isPropertyEncrypted("user"));
		assertNull(t.getId());
		assertFalse(t.isValid());
		assertEquals("{\"\":[{\"\":\"user\"}]}", t.getPublicJson().toString());
	}

	@Test
	public void datastoreTypeSettersReplaceTheInfo() {
		RelationalDatastoreType t = new RelationalDatastoreType("{\"\":{\"\":{\"\":\"sqlite\"}}}");
		// After setIsCustom(false), the info itself reads null, and the name goes with it.
		t.setIsCustom(false);
		assertFalse(t.isCustom());
		assertNull(t.getInfo());
		assertNull(t.getName());
		t.setPath("/types/sqlite");
		assertEquals("/types/sqlite", t.getPath());
		try {
			// On a type built with the no-argument constructor, setDialectInfo throws
			// NullPointerException.
			new RelationalDatastoreType().setDialectInfo(new JSONObject());
			fail();
		} catch (NullPointerException expected) {
		}
	}
}
