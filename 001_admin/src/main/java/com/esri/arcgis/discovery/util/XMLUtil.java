/*
 * Wraps the JDK's DOM parser, transformer and XPath engine. Documents are parsed from a file or a
 * stream, queried with XPath, built empty with one root element, and written to a file or a
 * string. Each call makes a fresh factory, so no parser, transformer or XPath object is kept
 * between calls.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes XML documents.
 */
public class XMLUtil {
	public static Document openXMLDocument(String path) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}

	public static void writeXMLDocument(Document doc, String path) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Indented output is set only for files. The string form below uses the transformer's
		// default output properties.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));
	}

	public static String xmlDocumentToString(Document doc) throws Exception {
		StringWriter text = new StringWriter();
		// With default output properties the identity transform writes an XML declaration ahead of
		// the root element.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(text));
		return text.toString();
	}

	public static Document openXMLDocument(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	/**
	 * @return the query's result as the type asked for, such as a node list
	 */
	public static Object runXPathQuery(String query, Document doc, QName returnType) throws Exception {
		// The return type is one of the XPathConstants names, and the caller casts the Object
		// result to match it, such as a NodeList for NODESET.
		return XPathFactory.newInstance().newXPath().evaluate(query, doc, returnType);
	}

	/**
	 * @return a new document with a root element of the name
	 */
	public static Document createNewXMLDocument(String rootName) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement(rootName));
		return doc;
	}

	/**
	 * @return the element's child elements of the name
	 */
	public static List getChildElements(Element element, String name) {
		List<Element> children = new ArrayList<Element>();
		// Only direct children are walked, not deeper descendants. Text and comment nodes fail the
		// instanceof test, and the name match uses the full node name, including any prefix.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(name)) {
				children.add((Element) child);
			}
		}
		return children;
	}
}
