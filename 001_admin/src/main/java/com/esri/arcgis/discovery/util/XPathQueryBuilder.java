package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an XPath query from a path of element names.
 */
public class XPathQueryBuilder {
	public enum XPathQuerySearchType {
		/** The path may start at any depth of the document. */
		ANY_DEPTH
	}

	private final XPathQuerySearchType searchType;
	private final List<String> elements = new ArrayList<String>();

	public XPathQueryBuilder(XPathQuerySearchType searchType) {
		this.searchType = searchType;
	}

	public void addElement(String name) {
		elements.add(name);
	}

	public String toXPath() {
		// Names are joined in the order added: ANY_DEPTH with a and b gives "//a/b"; any other
		// type starts at the root, giving "/a/b".
		return (searchType == XPathQuerySearchType.ANY_DEPTH ? "//" : "/") + String.join("/", elements);
	}
}
