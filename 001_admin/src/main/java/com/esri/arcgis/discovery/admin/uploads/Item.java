/*
 * Keeps an uploaded item's name, fixed when the item is made, with its id and server path, which
 * are set afterwards, and writes them as JSON.
 */
package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * An item uploaded to the site, and where it lies on the server.
 */
public class Item {
	public static final String ITEM_ID = "itemID";
	public static final String ITEM_NAME = "itemName";
	public static final String PATH_ON_SERVER = "pathOnServer";

	private String itemID;
	private final String itemName;
	private String pathOnServer;

	public Item(String itemName) {
		this.itemName = itemName;
	}

	public String getItemID() {
		return itemID;
	}

	public void setItemID(String itemID) {
		this.itemID = itemID;
	}

	public String getItemName() {
		return itemName;
	}

	public String getPathOnServer() {
		return pathOnServer;
	}

	public void setPathOnServer(String pathOnServer) {
		this.pathOnServer = pathOnServer;
	}

	/**
	 * putOpt skips a null id or path, so an item whose id and path are still unset comes out as
	 * just its itemName.
	 */
	public static JSONObject toJSON(Item item) {
		return new JSONObject().putOpt(ITEM_ID, item.itemID).put(ITEM_NAME, item.itemName)
				.putOpt(PATH_ON_SERVER, item.pathOnServer);
	}
}
