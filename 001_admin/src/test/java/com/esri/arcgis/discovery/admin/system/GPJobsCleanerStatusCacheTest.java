package com.esri.arcgis.discovery.admin.system;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GPJobsCleanerStatusCacheTest {
	/**
	 * Durations below are in milliseconds.
	 */
	private static final long MINUTE = 60000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File serviceDir;

	@Before
	public void setUp() throws Exception {
		System.setProperty("server.home", tmp.newFolder("home").getPath());
		serviceDir = tmp.newFolder("service");
	}

	@Test
	public void statusAndExpiryComeFromTheJobFolder() {
		// the status file name is blank, so a job's "status file" is its folder: unreadable, status 10
		File fresh = new File(serviceDir, "fresh");
		File old = new File(serviceDir, "old");
		assertTrue(fresh.mkdir() && old.mkdir());
		// Ten minutes back is beyond both durations given to the cache, so "old" is expired and
		// "fresh" is not.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 10 * MINUTE));
		GPJobsCleanerStatusCache cache = new GPJobsCleanerStatusCache(serviceDir, MINUTE, 2 * MINUTE);
		assertEquals(10, cache.getStatus("fresh"));
		assertFalse(cache.isJobExpired("fresh"));
		assertTrue(cache.isJobExpired("old"));
		// An unknown job gives INVALID and counts as expired.
		assertEquals(GPJobsCleanerStatusCache.INVALID, cache.getStatus("missing"));
		assertTrue(cache.isJobExpired("missing"));
		cache.markFailed("fresh"); // cannot write into a folder: nothing changes
		assertEquals(10, cache.getStatus("fresh"));
	}

	@Test
	public void entryIsCachedUntilRemovedAndStoreWritesNoFile() {
		File job = new File(serviceDir, "job");
		assertTrue(job.mkdir());
		GPJobsCleanerStatusCache cache = new GPJobsCleanerStatusCache(serviceDir, MINUTE, MINUTE);
		assertEquals(10, cache.getStatus("job"));
		assertTrue(job.delete());
		// The cached status outlives the deleted folder.
		assertEquals(10, cache.getStatus("job"));
		cache.store(); // the cache file path is the service folder itself: the write fails quietly
		assertEquals(0, serviceDir.list().length);
		cache.remove("job");
		// Once removed, the entry is read afresh, and with the folder gone the status is INVALID.
		assertEquals(GPJobsCleanerStatusCache.INVALID, cache.getStatus("job"));
	}

	@Test
	public void reloadSplitsEachLineIntoSingleCharacters() throws Exception {
		// a service "folder" that is a file is read as the cache; a line holds id, time, status as one char each
		File cacheFile = tmp.newFile("cache");
		Files.write(cacheFile.toPath(), "a15\nlonger line\n".getBytes("UTF-8"));
		// Long.MAX_VALUE keeps entry "a" from expiring; "a15" gives id a, time 1 and status 5.
		GPJobsCleanerStatusCache cache = new GPJobsCleanerStatusCache(cacheFile, Long.MAX_VALUE, 0);
		assertEquals(5, cache.getStatus("a"));
		assertFalse(cache.isJobExpired("a"));
		// The longer line gives no entry named by the whole line.
		assertEquals(GPJobsCleanerStatusCache.INVALID, cache.getStatus("longer line"));
	}
}
