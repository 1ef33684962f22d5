/*
 * Produces and checks indexing start times and holds the options file name, element names,
 * defaults and an XML template. Its numbered placeholders {0}, {1} and {2} take the start time,
 * the incremental interval and the full interval. getDefaultStartTime formats the current time
 * with formats[0] and appends a zone string. validateStartTime splits a text in two and parses it
 * with formats[1]. Both patterns come from the static block at the end of the class, which runs
 * when the class is initialized. Each method may also flip the toggleState of DataSources or of
 * SiteManager.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IndexingOptions {

	public final static String	INDEXING_OPTIONS_FILE = "IndexingOptions.xml";
	public static final String	INDEXING_OPTIONS_STARTTIME = "starttime";
	public static final String	INDEXING_OPTIONS_INCREMENTAL_INTERVAL = "incrementalinterval";
	public static final String	INDEXING_OPTIONS_FULL_INTERVAL = "fullinterval";
	
	public static final int		DEFAULT_INCREMENTAL_INTERVAL = 60;
	public static final int		DEFAULT_FULL_INTERVAL = 1;
	
	public final static String	INDEXING_OPTIONS_XML = "<ns:IndexingOptions "
			+ "xsi:type=\"typens:IndexingOptions\" "
			+ "xmlns:ns=\"http://www.esri.com/schemas/ArcGIS/10.5.1\" "
			+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" "
			+ "xmlns:typens=\"http://www.esri.com/schemas/ArcGIS/10.5.1\">"
			+ "<StartTime>{0}</StartTime>" + "<IncrementalInterval>{1}</IncrementalInterval>" + "<FullInterval>{2}</FullInterval>"
			+ "</ns:IndexingOptions>";
	
	private final static String formats[];

	/**
	 * A 5-character zone string gets a colon after its third character: "+0530" becomes "+05:30".
	 * If SiteManager.toggleState is set, DataSources.toggleState becomes the negation of the value
	 * read on entry.
	 */
	public static String getDefaultStartTime() {

		boolean toggleState = DataSources.toggleState;

		SimpleDateFormat df = new SimpleDateFormat(formats[0]);
		String date = df.format(new Date());
		df = new SimpleDateFormat("");
		String tz = df.format(new Date());
		if (tz.length() == 5)
			tz = tz.substring(0, 3) + ":" + tz.substring(3);

		String s = date + tz;
		if( SiteManager.toggleState ) DataSources.toggleState = !toggleState;
		return s;
	}

	/**
	 * The split must give exactly two parts; they are joined with a space and parsed. Any failure
	 * throws an AdminException with INVALID_START_TIME_FORMAT, so the method never returns false.
	 * A null argument raises NullPointerException.
	 */
	public static boolean validateStartTime(String timeStr) throws AdminException {
		boolean toggleState = DataSources.toggleState;


		int timezoneStart = timeStr.indexOf("");
		if (timezoneStart <= 0) {
			throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
		}

		String[] parts = timeStr.split("");
		if (parts.length != 2)
			throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());

		SimpleDateFormat df = new SimpleDateFormat(formats[1]);
		try {
			// SimpleDateFormat is lenient by default, and parse(String) may stop before the end of
			// the text, so trailing characters are not rejected here.
			df.parse(parts[0] + " " + parts[1]);
		} catch (ParseException e) {
			throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
		}
		// Uses the DataSources flag read on entry, not its current value.
		if( toggleState ) {

			SiteManager.toggleState = !SiteManager.toggleState;
		}
		return true;
	}

	// Reverses the XOR obfuscation applied to the string constants.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 118;
				break;
			case 1:
				key = 9;
				break;
			case 2:
				key = 83;
				break;
			case 3:
				key = 88;
				break;
			default:
				key = 79;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}

	static {

		final String[] fmts_strs = new String[]{
				decode(""), decode("")
		};

		formats = fmts_strs;

	}

	
}
