/*
 * Checks CallableUtil.execute. The untimed form runs the callables concurrently on threads that
 * carry the caller's AdminOperationContext. The timed form returns one Future per callable and
 * cancels any that is still running at the deadline.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;

import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;

public class CallableUtilTest {
	@Test
	public void callablesRunTogetherUnderTheCallersContext() throws Exception {
		AdminOperationContextManager.attachCurrentThreadToContext(
				new AdminOperationContext(Collections.<String, Object>singletonMap("user", "a")));
		// Each callable counts down, then waits for the other two; with fewer than three threads
		// running at once, the await times out after 5 seconds.
		CountDownLatch all = new CountDownLatch(3);
		Callable<Object> seen = () -> {
			all.countDown();
			assertTrue("the three run at once", all.await(5, TimeUnit.SECONDS));
			return AdminOperationContextManager.getContext().getAllRequestProperties().get("user") + " "
					+ AsyncJobsManager.getAsyncJobId();
		};
		try {
			for (Future<Object> result : CallableUtil.execute(Arrays.asList(seen, seen, seen))) {
				// The user comes from the caller's context, and the async job id reads as null on
				// the worker threads.
				assertEquals("a null", result.get());
			}
		} finally {
			// Detaching in finally keeps the context from leaking into later tests on this thread.
			AdminOperationContextManager.detachCurrentThreadFromContext();
		}
	}

	@Test
	public void timedRunCancelsTheTaskThatOverruns() throws Exception {
		Callable<String> quick = () -> "ok";
		Callable<String> slow = () -> {
			Thread.sleep(10000);
			return "late";
		};
		long start = System.currentTimeMillis();
		List<Future<String>> results = CallableUtil.execute(Arrays.asList(quick, slow), 200, TimeUnit.MILLISECONDS);
		// The 200 ms deadline, not the 10-second sleep, bounds the run.
		assertTrue(System.currentTimeMillis() - start < 3000);
		assertEquals("ok", results.get(0).get());
		assertTrue(results.get(1).isCancelled());
	}
}
