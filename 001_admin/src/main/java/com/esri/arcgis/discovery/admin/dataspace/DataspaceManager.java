/*
 * Loads the dataspace from the config store's XML when constructed, or starts a new one when the
 * store holds none, and keeps it in memory. Register and unregister calls change the in-memory
 * tree while holding the manager's lock. They write the whole tree back as XML only when the
 * change succeeds, so a result other than SUCCESS leaves the store as it was.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

/**
 * The site's dataspace, kept as XML in the config store.
 */
public class DataspaceManager {
	private final ConfigStore store;
	private Dataspace dataspace;

	public DataspaceManager(ConfigStore store) throws AdminException {
		this.store = store;
		String xml = store.getDataspaceXml();
		try {
			dataspace = xml == null ? Dataspace.newInstance()
					: Dataspace.fromXml(XMLUtil.openXMLDocument(StreamUtil.convertToStream(xml)));
		} catch (Exception e) {
			// Any parse or conversion failure stops construction with a dataspace XML error.
			throw new AdminException(AgsadminLogCode.DATASPACE_XML_CONV_ERROR, e);
		}
	}

	public synchronized Dataspace getDataspace() {
		return dataspace;
	}

	public synchronized DataItemRegisterResult registerItem(DataItem item) throws AdminException {
		DataItemRegisterResult result = dataspace.registerItem(item);
		if (result == DataItemRegisterResult.SUCCESS) {
			save();
		}
		return result;
	}

	public synchronized DataItemUnregisterResult unregisterItem(String path) throws AdminException {
		DataItemUnregisterResult result = dataspace.unregisterItem(path);
		if (result == DataItemUnregisterResult.SUCCESS) {
			save();
		}
		return result;
	}

	private void save() throws AdminException {
		try {
			store.putDataspaceXml(XMLUtil.xmlDocumentToString(dataspace.toXml()));
		} catch (AdminException e) {
			// Store failures pass through as they are; only serialisation failures are wrapped.
			throw e;
		} catch (Exception e) {
			throw new AdminException(AgsadminLogCode.DATASPACE_XML_CONV_ERROR, e);
		}
	}
}
