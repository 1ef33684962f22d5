/*
 * Runs static methods of this class as asynchronous jobs through the AsyncJobsManager singleton
 * and checks their status, messages, results and attributes. submit finds a public method by name
 * through reflection, hands it with its arguments to submitOperation, and can cancel the job once
 * it is executing. await polls the status every 10 ms, up to 500 times. The static helpers called
 * inside a job act on that job, and steps shows that a worker started through CallableUtil sees
 * the same job id. A fresh site is opened before each test.
 */
package com.esri.arcgis.discovery.admin.system;

import static com.esri.arcgis.discovery.admin.system.AsyncJobStatus.*;
import static com.esri.arcgis.discovery.admin.system.AsyncJobsManager.*;
import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.CallableUtil;

import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class AsyncJobsManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The same singleton is reached by the job bodies through getInstance.
	 */
	private final AsyncJobsManager jobs = getInstance();

	@Before
	public void openSite() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		ConfigStoreFactory.getDefaultConnection(true);
		SiteManager.getInstance().reinitialize();
	}

	/**
	 * Job body that writes one message and one result, both read back by the first test.
	 */
	public static void work(String name) throws Exception {
		writeAsyncJobMessage("working on " + name);
		writeAsyncJobResult("done " + name);
	}

	public static void steps() throws Exception {
		writeAsyncJobTotalStepCount(5);
		incrementAsyncJobStepCount();
		incrementAsyncJobStepCount();
		// Reads the step count back from the blank attribute key.
		Object step = getInstance().getJobAttribute(getAsyncJobId(), "");
		writeAsyncJobResult(step + " "
				+ CallableUtil.execute(Arrays.<Callable<String>>asList(AsyncJobsManager::getAsyncJobId)).get(0).get());
	}

	public static void waitForCancel(Boolean throwIt) throws Exception {
		// Polls up to 500 times at 10 ms with false, which only reads the flag; the final call
		// with true makes the job stop through the cancel exception.
		for (int i = 0; i < 500 && !isJobCancelled(false); i++) {
			Thread.sleep(10);
		}
		assertTrue(isJobCancelled(throwIt));
	}

	public static void explode(String message) {
		throw new IllegalStateException(message);
	}

	private String submit(boolean cancel, String name, Object... args) throws Exception {
		Method method = Arrays.stream(getClass().getMethods()).filter(m -> m.getName().equals(name)).findAny().get();
		// Returns the job id at once, while the method runs on another thread.
		String id = jobs.submitOperation("op", null, method, args);
		if (cancel) {
			// Cancels only once the job is executing, so the body is already running and sees the
			// flag.
			assertEquals(EXECUTING, await(id, EXECUTING));
			jobs.cancelJob(id);
		}
		return id;
	}

	private AsyncJobStatus await(String id, AsyncJobStatus status) throws Exception {
		// Returns whatever status holds after the polling ends, so the caller compares it with the
		// one it expected.
		for (int i = 0; i < 500 && jobs.getJobStatus(id) != status; i++) {
			Thread.sleep(10);
		}
		return jobs.getJobStatus(id);
	}

	@Test
	public void jobRunsAndReportsItsOutcome() throws Exception {
		String id = submit(false, "work", "maps");
		assertEquals(COMPLETED, await(id, COMPLETED));
		assertEquals("op", getAsyncJobName(id));
		assertArrayEquals(new String[] { "working on maps" }, jobs.getJobMessages(id));
		assertEquals(0, jobs.getJobErrors(id).length);
		assertTrue(jobs.isResultAvailable(id));
		assertEquals("done maps", getAsyncJobResult(id));
		assertArrayEquals(new String[] { id }, jobs.getAllAsyncJobs());
		// method name, start and end time all go under the one blank key
		assertEquals(Collections.singleton(""), jobs.getJobAttributes(id).keySet());

		// With false the body only polls the flag and returns normally; the job still ends
		// CANCELLED, with no result.
		id = submit(true, "waitForCancel", false);
		assertEquals(CANCELLED, await(id, CANCELLED));
		assertFalse(jobs.isResultAvailable(id));
	}

	@Test
	public void jobCountsStepsUnderOneKeyAndLendsItsIdToWorkers() throws Exception {
		String id = submit(false, "steps");
		await(id, COMPLETED);
		// total and current step share the blank key: the total is overwritten by 0, then counted up
		assertEquals("2 " + id, getAsyncJobResult(id));
	}

	private Throwable runUntilItDies(boolean cancel, String name, Object arg) throws Exception {
		// Replaces the default uncaught-exception handler to capture what escapes the job thread,
		// waits up to 5 seconds for it, and restores the old handler in finally.
		AtomicReference<Throwable> escaped = new AtomicReference<Throwable>();
		CountDownLatch died = new CountDownLatch(1);
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, t) -> {
			escaped.set(t);
			died.countDown();
		});
		try {
			String id = submit(cancel, name, arg);
			assertTrue(died.await(5, TimeUnit.SECONDS));
			// The escaping exception leaves no recorded error, and the job stays EXECUTING, or
			// CANCELLING if a cancel was requested.
			assertEquals(0, jobs.getJobErrors(id).length);
			assertEquals(cancel ? CANCELLING : EXECUTING, jobs.getJobStatus(id));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		return escaped.get();
	}

	@Test
	public void failingJobIsNeverFinished() throws Exception {
		// the error text is cut 5 past the blank marker, which stands at its end
		assertTrue(runUntilItDies(false, "explode", "boom") instanceof StringIndexOutOfBoundsException);
	}

	@Test
	public void jobStoppedByItsCancelExceptionIsCancelled() throws Exception {
		// the exception has no message: there is no error to record
		String id = submit(true, "waitForCancel", true);
		assertEquals(CANCELLED, await(id, CANCELLED));
		assertEquals(0, jobs.getJobErrors(id).length);
	}
}
