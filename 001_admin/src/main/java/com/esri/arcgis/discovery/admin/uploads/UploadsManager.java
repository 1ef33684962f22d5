package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The items uploaded to the site, as the config store holds them.
 */
public class UploadsManager {
	private final ConfigStore store;

	public UploadsManager(ConfigStore store) {
		this.store = store;
	}

	/**
	 * @return the item, or {@code null} if there is no item of that id
	 */
	public Item getItem(String itemId) throws AdminException {
		for (Item item : store.getAllPkgs()) {
			// The first match wins. A null itemId matches no item and gives null.
			if (item.getItemID().equals(itemId)) {
				return item;
			}
		}
		return null;
	}
}
