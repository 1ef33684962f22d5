package com.esri.arcgis.discovery.admin.system;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerFileFiltersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Four entries: a plain file, a lock file, a file with no extension and a subfolder. The
	 * cleaner test counts these four.
	 */
	private File folder() throws Exception {
		File dir = tmp.newFolder("dir");
		new File(dir, "a.txt").createNewFile();
		new File(dir, "orphan.txt.lock").createNewFile();
		new File(dir, "plain").createNewFile();
		new File(dir, "sub").mkdir();
		return dir;
	}

	@Test
	public void excludeFilterRefusesEveryFileAndKeepsFolders() throws Exception {
		// every name ends with the blank suffix
		File[] kept = folder().listFiles(new ExcludeFileFilter(null));
		// Only the subfolder is kept, so the filter refuses files whatever their extension.
		assertEquals(1, kept.length);
		assertEquals("sub", kept[0].getName());
	}

	@Test
	public void orphanCleanerFindsEveryCompanionAndDeletesNothing() throws Exception {
		File dir = folder();
		// the companion's name is cut at the blank suffix: it is the folder itself, which exists
		new ServerDirectoryCleaner().clean(dir.getPath());
		// All four entries are still there, so nothing was taken for an orphan and deleted.
		assertEquals(4, dir.list().length);
	}
}
