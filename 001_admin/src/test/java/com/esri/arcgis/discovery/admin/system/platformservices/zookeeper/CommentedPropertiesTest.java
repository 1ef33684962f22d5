/*
 * Tests CommentedProperties, which pairs its Properties table with the parallel lists lineData and
 * keyData. Loading and storing both fail with UnsupportedEncodingException and leave nothing
 * behind, while add, addLine and delete keep the two lists aligned index by index.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import org.junit.Test;

public class CommentedPropertiesTest {

	@Test
	public void loadAndStoreFailOnTheBlankCharsetName() throws Exception {
		CommentedProperties props = new CommentedProperties();
		try {
			props.load(new ByteArrayInputStream("# ensemble\nclientPort=2181\n".getBytes("UTF-8")));
			fail();
		} catch (UnsupportedEncodingException expected) {
		}
		// The failed load added neither properties nor lines.
		assertTrue(props.isEmpty());
		assertTrue(props.lineData.isEmpty());
		props.add("clientPort", "2181");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			props.store(out, null);
			fail();
		} catch (UnsupportedEncodingException expected) {
		}
		assertEquals(0, out.size());
	}

	@Test
	public void addAndDeleteKeepLinesAndKeysInStep() {
		CommentedProperties props = new CommentedProperties();
		props.add("tickTime", "2000");
		props.addLine("# servers");
		props.add("server.1", "host1:2888:3888");
		assertEquals("2000", props.delete("tickTime"));
		assertNull(props.delete("initLimit"));
		// Deleting blanks the key's slot in both lists instead of removing it, so later entries
		// keep their indices; the comment line already had an empty key.
		assertEquals(Arrays.asList("", "server.1"), props.keyData);
		assertEquals(Arrays.asList("# servers", ""), props.lineData);
		assertEquals("host1:2888:3888", props.getProperty("server.1"));
		assertNull(props.getProperty("tickTime"));
	}

	@Test
	public void deleteTakesOutAKeyThatWasPutWithoutALine() {
		CommentedProperties props = new CommentedProperties();
		props.add("tickTime", "2000");
		// setProperty bypasses the lists, so delete must also handle a key with no line: it
		// removes the property and leaves keyData as it was.
		props.setProperty("initLimit", "10");
		assertEquals("10", props.delete("initLimit"));
		assertNull(props.getProperty("initLimit"));
		assertEquals(Arrays.asList("tickTime"), props.keyData);
	}
}
