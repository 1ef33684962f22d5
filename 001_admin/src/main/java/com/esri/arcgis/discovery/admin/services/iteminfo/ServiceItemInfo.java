package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The item information of a service: its description, summary, tags and thumbnail.
 */
public class ServiceItemInfo {
	private final JSONObject info;
	private String thumbnailFilename;
	private InputStream thumbnailData;

	/**
	 * Content uploaded with a service's item information, read from the config store.
	 */
	public static class UploadContent {
		/**
		 * Whoever gets this content owns the stream and must call close once done with it.
		 */
		private final InputStream content;

		public UploadContent(InputStream content) {
			this.content = content;
		}

		public InputStream getContentStream() {
			return content;
		}

		public void close() throws IOException {
			content.close();
		}
	}

	/**
	 * The text must be a JSON object; the file-system store passes "{}" when a service has no item
	 * information.
	 */
	public ServiceItemInfo(String json) {
		info = new JSONObject(json);
	}

	public JSONObject getInfo() {
		return info;
	}

	public String getThumbnailFilename() {
		return thumbnailFilename;
	}

	public void setThumbnailFilename(String thumbnailFilename) {
		this.thumbnailFilename = thumbnailFilename;
	}

	public InputStream getThumbnailData() {
		return thumbnailData;
	}

	public void setThumbnailData(InputStream thumbnailData) {
		this.thumbnailData = thumbnailData;
	}

	/**
	 * @return each item property as text; a list of tags as its entries joined by commas
	 */
	public static Map toMap(ServiceItemInfo itemInfo) {
		// Example: {"tags": ["a", "b"], "title": "x"} gives tags "a,b" and title "x". An empty
		// array gives an empty string, and a nested object gives its JSON text.
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<?> keys = itemInfo.info.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			Object value = itemInfo.info.get(key);
			if (value instanceof JSONArray) {
				StringBuilder joined = new StringBuilder();
				for (int i = 0; i < ((JSONArray) value).length(); i++) {
					joined.append(i > 0 ? "," : "").append(((JSONArray) value).get(i));
				}
				value = joined;
			}
			// The joined value is a StringBuilder, so String.valueOf is what turns it into text.
			map.put(key, String.valueOf(value));
		}
		return map;
	}
}
