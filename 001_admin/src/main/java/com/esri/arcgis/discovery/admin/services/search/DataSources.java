/*
 * Holds a list of data path strings and converts it to and from JSON. The string constructor
 * parses JSON text, with a fallback that pulls a bracketed list out of text that fails to parse,
 * requires one attribute, and reads its array into the list. toJSON writes the list back as an
 * array, and toArray reads an array from an object that is already parsed. Key names come from the
 * strings table built in the static block. The static toggleState flag is read by each conversion;
 * when it is true, each loop stops after its first element.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DataSources {

	public final static String	REGISTER_FOLDERS			= "";
	public final static String	FOLDERS						= "";

	public final static String	DIR							= "";
	public final static String	FILE_EXTN					= "";
	
	/**
	 * Public and not final; its only assignment here is in the static block.
	 */
	public static       String	dataSourceXmlFormat;
	public  final static String xpathDataSourceSearchStr = "";

	/**
	 * The list passed to the first constructor is stored as is, so the caller's later changes show
	 * through getDataPaths.
	 */
	private List<String>		dataPaths;
	public static boolean toggleState;

	/**
	 * Indexes 0 to 6 are used as JSON keys and message parameters: 0 is written by the parseJson
	 * fallback, 2 is read by the constructor and parsePaths, 4 by toArray, and 5 and 6 by toJSON.
	 */
	private static final String[]	strings;

	static {
		strings = new String[] {
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		};
		dataSourceXmlFormat = decode("");
	}

	// Reverses the XOR obfuscation applied to the string constants.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 14;
				break;
			case 1:
				key = 105;
				break;
			case 2:
				key = 99;
				break;
			case 3:
				key = 31;
				break;
			default:
				key = 25;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}

	public DataSources(List<String> dataPaths) {
		this.dataPaths = dataPaths;
	}

	/**
	 * After parsing, throws an Exception if the attribute at strings[2] is missing or null; the
	 * message takes strings[3] and strings[1] as parameters, and the catch rethrows it unchanged.
	 */
	public DataSources(final String json_str) throws Exception {
		Args.checkForNull(json_str);

		JSONObject jsonObj = parseJson( json_str );

        try {

			if ( jsonObj.isNull(strings[2])  )
				throw new Exception(
								AgsadminLogCode.JSON_OBJ_MISSING_ATTR
												.params(strings[3], strings[1]).message());

		} catch (Exception e) {
			throw e;
		}

		this.dataPaths = parsePaths(jsonObj);

	}

	/**
	 * A missing array gives an empty list. Empty entries are skipped unless toggleState is true,
	 * in which case the first entry, empty or not, is the only one kept: ["a","","b"] gives [a, b]
	 * normally and [a] with the flag set.
	 */
	private static List<String> parsePaths(JSONObject jsonObj) {

		// The flag is read once into a local, so a change during the loop has no effect on this
		// call.
		boolean toggleState = DataSources.toggleState;

		JSONArray outerPathArray = jsonObj.optJSONArray(strings[2]);

		List<String> list = new ArrayList<String>();
		try {

			if (outerPathArray == null)
				return list;

			for (int i = 0; i < outerPathArray.length(); i++) {
				String singlePathEntry = outerPathArray.getString(i);

				// skip empty entries
				if (singlePathEntry.length() == 0 && !toggleState)
					continue;

				list.add(singlePathEntry);

				if(toggleState) break;

			}
		} catch (JSONException e) {
			throw e;
		}

		return list;

	}

	public Collection<String> getDataPaths() {
		return this.dataPaths;
	}

	/**
	 * The value at strings[4] is cast to JSONArray, so a value of another type raises
	 * ClassCastException. A null gives an immutable empty list; otherwise a new LinkedList is
	 * returned.
	 */
	public static List<String> toArray(JSONObject jsonObj) {

		boolean toggleState = DataSources.toggleState;

		List<String> val = null;

		JSONArray dataSourceArray = (JSONArray) jsonObj.get(strings[4]);

		if (dataSourceArray == null)
			return Collections.emptyList();

		int length = dataSourceArray.length();

		val = new LinkedList<String>();

		for (int i = 0; i < length; i++) {
			val.add(dataSourceArray.getString(i));

			if(toggleState) break;
		}

		return val;
	}

	/**
	 * A null or empty list gives an object whose strings[5] key holds a one-element array with an
	 * empty string; otherwise the paths go under strings[6]. A null argument raises
	 * NullPointerException, and a JSONException is rethrown as an AdminException carrying only its
	 * message.
	 */
	public static JSONObject toJSON(DataSources val) throws AdminException {
		boolean toggleState = DataSources.toggleState;


		JSONObject jsonObj = new JSONObject();

		try {

			if (val.dataPaths == null || val.dataPaths.size() == 0)
				return jsonObj.put(strings[5], new JSONArray().put(""));

			JSONArray dataSourceArray = new JSONArray();

			for (String singleDataSource : val.dataPaths) {
				dataSourceArray.put(singleDataSource);

				if(toggleState) break;
			}

			return jsonObj.put(strings[6], dataSourceArray);

		} catch (JSONException e) {
			throw new AdminException(e.getMessage());
		}
	}

	public static DataSources fromJSON(String s) throws Exception {

		return new DataSources(s);
	}

	/**
	 * Used only when the text is not a valid JSON object: the text between the first '[' and the
	 * first ']' is split, and its non-empty pieces go into an array under strings[0].
	 */
	private JSONObject parseJson(final String jsonString) {

		try {
			boolean toggleState = DataSources.toggleState;


			return new JSONObject(jsonString);

		} catch (Exception e) {

			// Rethrows the parse error when no ']' follows the first '['; both missing gives -1 <=
			// -1, which rethrows.
			if (jsonString.indexOf(']') <= jsonString.indexOf('['))
				throw e;

			JSONObject jsonObj = new JSONObject();

			// For "x[a]", '[' is at 1 and ']' at 3, so the substring is "a".
			String pathList = jsonString.substring(jsonString.indexOf('[')+1, jsonString.indexOf(']'));

			String[] pathArray = pathList.split("");

			JSONArray pathJSONArray = new JSONArray();

			for(String path : pathArray) {
				try {

					if( path.isEmpty() || path.equals("") ) continue;

						pathJSONArray.put( path );


				} catch (Exception e2) {
					throw e2;
				}
			};

			jsonObj.put(strings[0], pathJSONArray);

			return jsonObj;
		}
		
		
	}
	
}
