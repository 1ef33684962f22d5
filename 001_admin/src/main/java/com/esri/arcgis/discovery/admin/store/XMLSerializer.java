/*
 * Turns XML elements into Folder and Service objects. Services collect every direct child element
 * except the type element into a JSONObject, keyed by the element name with a lower-case first
 * letter, and take their type from the type element.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads folders and services from XML: each child element is a property, named as the JSON
 * property with a capital first letter ({@code <ServiceName>}, {@code <MinInstancesPerNode>});
 * a service's type is its {@code <TypeName>}.
 */
public class XMLSerializer {
	private static final String FOLDER_NAME = "FolderName";
	private static final String DESCRIPTION = "Description";
	private static final String TYPE_NAME = "TypeName";

	/**
	 * Searches all descendants, not only direct children, and returns the first match's trimmed
	 * text, or null when there is none.
	 */
	private static String childText(Element element, String name) {
		NodeList nodes = element.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	public static Folder xmlToFolder(Element element) {
		Folder folder = new Folder(childText(element, FOLDER_NAME));
		folder.setDescription(childText(element, DESCRIPTION));
		return folder;
	}

	public static Service xmlToService(Element element) {
		JSONObject properties = new JSONObject();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Skips text and comment nodes, and skips the type element, which is read separately
			// below.
			if (child instanceof Element && !TYPE_NAME.equals(child.getNodeName())) {
				String name = child.getNodeName();
				String text = child.getTextContent().trim();
				// For example "MinInstancesPerNode" becomes "minInstancesPerNode"; a repeated
				// element overwrites the earlier value.
				String key = Character.toLowerCase(name.charAt(0)) + name.substring(1);
				// Optionally signed digit strings such as "-3" become Integers; digits beyond int
				// range make Integer.valueOf throw NumberFormatException.
				properties.put(key, text.matches("-?\\d+") ? Integer.valueOf(text) : text);
			}
		}
		Service service = new Service(new ServiceTypeInfo(childText(element, TYPE_NAME)));
		// Put after the loop, so this type replaces any child that mapped to the same key.
		properties.put(Service.TYPE, service.getType());
		service.setJSONProperties(properties);
		return service;
	}
}
