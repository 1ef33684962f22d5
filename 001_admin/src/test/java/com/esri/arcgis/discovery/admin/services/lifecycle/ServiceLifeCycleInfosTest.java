/*
 * Tests ServiceLifeCycleInfos as a history of entries keyed by life-cycle type, with its JSON
 * round trip, and checks IndexingOptions' start-time rules. The helper builds entries. The first
 * test adds them in a chosen order, reads back entries by type along with the modified and edited
 * timestamps, then writes an entry and the whole history to JSON and parses them again. The second
 * test expects a blank default start time and the rejection of a full date with an offset.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.backuprestore.BackupRestoreUtil;
import com.esri.arcgis.discovery.admin.services.search.IndexingOptions;
import java.util.Date;
import org.junit.Test;

/** A service's life-cycle history and its indexing options, under blank keys and formats. */
public class ServiceLifeCycleInfosTest {
	/**
	 * Sets only the type, user and timestamp, the three fields the history assertions compare.
	 */
	private static ServiceLifeCycleInfo info(ServiceLifeCycleType type, String user, long timestamp) {
		ServiceLifeCycleInfo info = new ServiceLifeCycleInfo();
		info.setServiceLifeCycleType(type);
		info.setUser(user);
		info.setTimestamp(timestamp);
		return info;
	}

	@Test
	public void historyKeepsTheLatestEntryOfEachKind() {
		ServiceLifeCycleInfos infos = new ServiceLifeCycleInfos();
		ServiceLifeCycleInfo created = info(ServiceLifeCycleType.CREATED, "ann", 100L);
		infos.add(created);
		infos.add(info(ServiceLifeCycleType.EDITED, "bob", 300L));
		infos.add(info(ServiceLifeCycleType.CREATED, "cy", 200L));
		infos.add(info(ServiceLifeCycleType.UNKNOWN, "dan", 500L));
		infos.add(null);
		// Five adds leave three entries; as the next line shows, the later CREATED entry replaced
		// the earlier one even though its time, 200, is below 100's successor order, so the last
		// added wins, not the highest time.
		assertEquals(3, infos.getInfos().size());
		assertEquals("cy", infos.getInfo(ServiceLifeCycleType.CREATED).getUser());
		assertNull(infos.getInfo(ServiceLifeCycleType.RENAMED));
		// The last modified time, 500, comes from the UNKNOWN entry, while the last edited time,
		// 300, comes only from the EDITED entry.
		assertEquals(500L, infos.getLastModifiedTimeStamp());
		assertEquals(300L, infos.getLastEditedTimeStamp());
		// getDate formats the stored timestamp, here 100 ms after the epoch, through the
		// backup-restore date localizer.
		assertEquals(BackupRestoreUtil.getlocalizedDate(new Date(100L)), created.getDate());

		// the type, put last, is all an entry's JSON keeps
		assertEquals("{\"\":\"created\"}", created.toJSON().toString());
		ServiceLifeCycleInfo read = ServiceLifeCycleInfo.fromJSONString(created.toJSON().toString());
		assertEquals(ServiceLifeCycleType.CREATED, read.getServiceLifeCycleType());
		// On reading, the type's text also becomes the user, and the timestamp drops to 0.
		assertEquals("created", read.getUser());
		assertEquals(0L, read.getTimestamp());
		// An empty object parses to null rather than to an empty entry.
		assertNull(ServiceLifeCycleInfo.fromJSONString("{}"));
		// and the last modified time is all the history's JSON keeps
		assertEquals("{\"\":500}", infos.toJSON().toString());
		ServiceLifeCycleInfos copy = ServiceLifeCycleInfos.fromJSONString(infos.toJSON().toString());
		// The parsed history holds no entries, only the modified timestamp.
		assertTrue(copy.getInfos().isEmpty());
		assertEquals(500L, copy.getLastModifiedTimeStamp());
	}

	@Test
	public void indexingStartTimeIsBlankAndNeverValid() {
		assertEquals("", IndexingOptions.getDefaultStartTime());
		try {
			IndexingOptions.validateStartTime("2024-01-01 10:00:00+01:00");
			fail("the blank time zone marker is found at the start");
		} catch (AdminException expected) {
		}
	}
}
