/*
 * Checks how ErrorReportsCounter adds up per-machine counts and turns them into JSON. A counter
 * built with a message instead of a count is left out of the total. A list holding only such
 * counters gives -1. The JSON tests show that values are written under one empty key, so a later
 * put replaces an earlier one, and a counter's own JSON cannot be read back.
 */
package com.esri.arcgis.discovery.admin.logs;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.json.JSONException;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class ErrorReportsCounterTest {

	@Test
	public void totalSumsOnlyCountedMachines() throws Exception {
		// 3 + 4 = 7. The counter carrying "disk full" adds nothing to the sum.
		assertEquals(7L, ErrorReportsCounter.getTotalCounter(Arrays.asList(new ErrorReportsCounter("a", 3L),
				new ErrorReportsCounter("b", "disk full"), new ErrorReportsCounter("c", 4L))));
		assertEquals(0L, ErrorReportsCounter.getTotalCounter(Arrays.asList(new ErrorReportsCounter("a", 0L))));
		// With no counted machine at all the result is -1, not 0, unlike the single zero count
		// just above.
		assertEquals(-1L, ErrorReportsCounter.getTotalCounter(Arrays.asList(new ErrorReportsCounter("b", "x"))));
	}

	@Test
	public void combinedResultLosesTheTotalUnderTheBlankKey() throws Exception {
		// An empty list gives null rather than an empty JSON object.
		assertNull(ErrorReportsCounter.combinedResult(Collections.<ErrorReportsCounter>emptyList()));
		assertEquals("{\"\":3}",
				ErrorReportsCounter.combinedResult(Arrays.asList(new ErrorReportsCounter("a", 3L))).toString());
		assertEquals("{\"\":\"disk full\"}", ErrorReportsCounter
				.combinedResult(Arrays.asList(new ErrorReportsCounter("b", "disk full"))).toString());
		// the machines array overwrites the total
		assertEquals("{\"\":[{\"\":3},{\"\":4}]}", ErrorReportsCounter.combinedResult(
				Arrays.asList(new ErrorReportsCounter("a", 3L), new ErrorReportsCounter("c", 4L))).toString());
	}

	@Test(expected = JSONException.class)
	public void counterJSONCannotBeReadBack() throws Exception {
		new ErrorReportsCounter(new ErrorReportsCounter("a", 3L).toJSON()); // the name is read from the count
	}
}
