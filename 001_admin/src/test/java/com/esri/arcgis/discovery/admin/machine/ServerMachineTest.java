package com.esri.arcgis.discovery.admin.machine;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONException;
import org.junit.Test;

public class ServerMachineTest {

	@Test
	public void toJSONKeepsOnlyTheSynchronizeFlag() {
		ServerMachine m = new ServerMachine("m1");
		m.setAdminURL("https://m1:6443/server/admin");
		m.setConfiguredState(State.STARTED);
		m.setSynchronize(true);
		// name, URL, state and flag are all put under the blank key: the flag, put last, stays
		assertEquals("{\"\":true}", ServerMachine.toJSON(m).toString());
	}

	@Test(expected = JSONException.class)
	public void copyFailsBecauseTheNameIsReadFromABoolean() {
		new ServerMachine("m1").copy();
	}

	/**
	 * Which exception comes depends on the value: a value that is not a state name fails on the
	 * state, while a state name gets past it and fails on the flag.
	 */
	@Test
	public void fromJSONStringReadsNameUrlAndStateFromTheOneValue() {
		try {
			ServerMachine.fromJSONString("{\"\":\"m1\"}");
			fail();
		} catch (IllegalArgumentException expected) { // State.valueOf("m1")
		}
		try {
			ServerMachine.fromJSONString("{\"\":\"STARTED\"}");
			fail();
		} catch (JSONException expected) { // synchronize flag read as boolean from "STARTED"
		}
	}
}
