/*
 * Builds a class definition as a DOM tree. createEmptyClass makes a new document whose root is the
 * Class element and returns it as an Object handle. Each other method appends child elements to
 * that handle in call order, and saveAsString serializes the whole document. Nothing checks for
 * repeats, so calling a setter twice adds a second element.
 */
package com.selberix.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Builds a class definition as an XML document, for example
 * <pre>
 * &lt;Class name="demo.Person"&gt;&lt;Super&gt;%Library.Persistent&lt;/Super&gt;&lt;SqlTableName&gt;Person&lt;/SqlTableName&gt;
 *   &lt;Parameter name="IMPORTFLAGS" value="1"/&gt;&lt;Property name="name" type="%Library.String"/&gt;
 *   &lt;Index name="ByName" properties="name" type="bitmap" idkey="0"/&gt;&lt;/Class&gt;
 * </pre>
 * Each method takes the class element that createEmptyClass returned.
 */
public class XMLClassGenerator {

	public Object createEmptyClass(String className) {
		try {
			// Each call starts a separate document, so definitions never share nodes.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element classDef = document.createElement("Class");
			classDef.setAttribute("name", className);
			document.appendChild(classDef);
			return classDef;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void addSuper(Object classDef, String supers) {
		addElement(classDef, "Super").setTextContent(supers);
	}

	public void addDdlAllowed(Object classDef) {
		addElement(classDef, "DdlAllowed").setTextContent("1");
	}

	public void setSqlTableName(Object classDef, String sqlTableName) {
		addElement(classDef, "SqlTableName").setTextContent(sqlTableName);
	}

	public void setClassType(Object classDef, String classType) {
		addElement(classDef, "ClassType").setTextContent(classType);
	}

	public void makeAbstract(Object classDef) {
		addElement(classDef, "Abstract").setTextContent("1");
	}

	public void defineIsFinal(Object classDef, boolean isFinal) {
		addElement(classDef, "Final").setTextContent(isFinal ? "1" : "0");
	}

	public void createParameter(Object classDef, String name, String value) {
		Element parameter = addElement(classDef, "Parameter");
		parameter.setAttribute("name", name);
		parameter.setAttribute("value", value);
	}

	public void createProperty(Object classDef, String name, String type) {
		Element property = addElement(classDef, "Property");
		property.setAttribute("name", name);
		property.setAttribute("type", type);
	}

	public void createIdKey(Object classDef, String name, String properties) {
		// The shared createIndex sets idkey to "0" first, so this overwrite must come after it to
		// mark the index as the ID key.
		createIndex(classDef, name, properties, "idkey").setAttribute("idkey", "1");
	}

	public void createIndex(Object classDef, String name, String properties) {
		createIndex(classDef, name, properties, "simple");
	}

	/**
	 * Returns the element so that callers such as createIdKey can adjust its attributes after the
	 * defaults are set.
	 */
	public Element createIndex(Object classDef, String name, String properties, String type) {
		Element index = addElement(classDef, "Index");
		index.setAttribute("name", name);
		index.setAttribute("properties", properties);
		index.setAttribute("type", type);
		index.setAttribute("idkey", "0");
		return index;
	}

	public String saveAsString(Object classDef) {
		try {
			StringWriter writer = new StringWriter();
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Leaves out the XML declaration, so the text starts at the Class element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// Serializes the owner document rather than the element, which gives the same text
			// because the Class element is the document's root.
			transformer.transform(new DOMSource(((Element) classDef).getOwnerDocument()), new StreamResult(writer));
			return writer.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private Element addElement(Object classDef, String name) {
		// The child must be created by the class element's own document; DOM refuses to append a
		// node made by another document.
		Element element = ((Element) classDef).getOwnerDocument().createElement(name);
		((Element) classDef).appendChild(element);
		return element;
	}
}
