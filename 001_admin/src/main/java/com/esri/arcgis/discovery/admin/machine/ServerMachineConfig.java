/*
 * Holds one machine's local settings and converts them to and from a DOM element named
 * ServerMachineConfig. toXML writes the name, an optional platform, both port bounds and a Ports
 * element with one child per port. xmlToServerMachineConfig reads that layout back. getAllPorts
 * exposes the map itself, while setAllPorts copies its argument.
 */
package com.esri.arcgis.discovery.admin.machine;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A machine's local configuration: its name, platform, the range it takes ports from and
 * the ports it was given.
 */
public class ServerMachineConfig {
	public static final String HTTP_PORT = "httpPort";
	public static final String HTTPS_PORT = "httpsPort";
	/**
	 * The port names a machine knows; getAllPortNames returns a copy, so callers cannot change
	 * this array.
	 */
	private static final String[] PORT_NAMES = { HTTP_PORT, HTTPS_PORT };

	private static final String ROOT = "ServerMachineConfig";
	private static final String NAME = "MachineName";
	private static final String PLATFORM = "Platform";
	private static final String LOWER_BOUND = "PortRangeLowerBound";
	private static final String UPPER_BOUND = "PortRangeUpperBound";
	private static final String PORTS = "Ports";

	private final String machineName;
	private final int portRangeLowerBound;
	private final int portRangeUpperBound;
	private String platform;
	private Map<String, Integer> ports = new HashMap<String, Integer>();

	public ServerMachineConfig(String machineName, int portRangeLowerBound, int portRangeUpperBound) {
		this.machineName = machineName;
		this.portRangeLowerBound = portRangeLowerBound;
		this.portRangeUpperBound = portRangeUpperBound;
	}

	public static String[] getAllPortNames() {
		return PORT_NAMES.clone();
	}

	public String getMachineName() {
		return machineName;
	}

	public int getPortRangeLowerBound() {
		return portRangeLowerBound;
	}

	public int getPortRangeUpperBound() {
		return portRangeUpperBound;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	/**
	 * Returns the live map, so changes made by the caller show up in later toXML output.
	 */
	public Map<String, Integer> getAllPorts() {
		return ports;
	}

	public void setAllPorts(Map<String, Integer> ports) {
		this.ports = new HashMap<String, Integer>(ports);
	}

	private static void addChild(Document doc, Element parent, String name, String text) {
		Element child = doc.createElement(name);
		child.setTextContent(text);
		parent.appendChild(child);
	}

	/**
	 * Returns the text of the first descendant with the name, in document order, or null when
	 * there is none.
	 */
	private static String childText(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	public static Node toXML(ServerMachineConfig config, Document doc) {
		Element root = doc.createElement(ROOT);
		addChild(doc, root, NAME, config.machineName);
		// Platform is optional; when it is left out, childText returns null for it on reading
		// back.
		if (config.platform != null) {
			addChild(doc, root, PLATFORM, config.platform);
		}
		addChild(doc, root, LOWER_BOUND, String.valueOf(config.portRangeLowerBound));
		addChild(doc, root, UPPER_BOUND, String.valueOf(config.portRangeUpperBound));
		Element ports = doc.createElement(PORTS);
		// Each port becomes an element named after its port name, e.g. httpPort with the text
		// 6080.
		for (Map.Entry<String, Integer> port : config.ports.entrySet()) {
			addChild(doc, ports, port.getKey(), port.getValue().toString());
		}
		root.appendChild(ports);
		return root;
	}

	public static ServerMachineConfig xmlToServerMachineConfig(Element root) {
		// The name and both bounds are expected; a missing bound gives parseInt a null, which
		// throws NumberFormatException.
		ServerMachineConfig config = new ServerMachineConfig(childText(root, NAME),
				Integer.parseInt(childText(root, LOWER_BOUND)), Integer.parseInt(childText(root, UPPER_BOUND)));
		config.platform = childText(root, PLATFORM);
		// Expects a Ports element and reads only its element children, skipping whitespace text
		// nodes.
		NodeList ports = ((Element) root.getElementsByTagName(PORTS).item(0)).getChildNodes();
		for (int i = 0; i < ports.getLength(); i++) {
			if (ports.item(i) instanceof Element) {
				Element port = (Element) ports.item(i);
				config.ports.put(port.getTagName(), Integer.valueOf(port.getTextContent()));
			}
		}
		return config;
	}
}
