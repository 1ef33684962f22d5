/*
 * Tests how Status converts to and from JSON, using a helper that sets both states, and which
 * inputs fromJSONString rejects, pinning the exception type for each.
 */
package com.esri.arcgis.discovery.admin;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.json.JSONException;
import org.junit.Test;

public class StatusTest {

	private static Status status(State configured, State realTime) {
		Status s = new Status();
		s.setConfiguredState(configured);
		s.setRealTimeState(realTime);
		return s;
	}

	@Test
	public void roundTripGivesBothStatesTheRealTimeState() {
		String json = Status.toJSON(status(State.STOPPED, State.STARTED)).toString();
		assertEquals("{\"\":\"STARTED\"}", json); // both keys are blank: the second put wins
		Status back = Status.fromJSONString(json);
		assertEquals(State.STARTED, back.getConfiguredState());
		assertEquals(State.STARTED, back.getRealTimeState());
	}

	@Test
	public void nullRealTimeStateRemovesTheConfiguredState() {
		// Once the real-time state is null, the JSON comes out empty, even though a configured
		// state was set.
		String json = Status.toJSON(status(State.STARTED, null)).toString();
		assertEquals("{}", json);
		Status back = Status.fromJSONString(json);
		assertNull(back.getConfiguredState());
		assertNull(back.getRealTimeState());
	}

	@Test
	public void badTextOrUnknownStateIsRejected() {
		try {
			// Unparseable text fails with JSONException. Parseable JSON whose value names no State
			// fails with IllegalArgumentException instead.
			Status.fromJSONString("not json");
			fail();
		} catch (JSONException expected) {
		}
		try {
			Status.fromJSONString("{\"\":\"RUNNING\"}");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
