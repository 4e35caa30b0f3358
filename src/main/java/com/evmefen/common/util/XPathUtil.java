/*
 * Evaluates XPath expressions against DOM nodes and builds small DOM structures from the results.
 * Each evaluating method compiles its expression with a per-thread XPath held in a ThreadLocal.
 * Expression errors are logged as warnings and come back as a null result instead of an exception.
 * The createNode methods append a new element under the first selected node, and create
 * deep-copies a node into a fresh document.
 */
package com.evmefen.common.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtil{
	
	private static final Logger logger = Logger.getLogger(XPathUtil.class);

	/**
	 * XPath objects are not thread-safe, so each thread lazily gets its own instance on its first
	 * get() call.
	 */
	private static ThreadLocal<XPath> xPath = new ThreadLocal<XPath>(){
		@Override
		protected XPath initialValue() {
			return XPathFactory.newInstance().newXPath();
		}
	};	
	
	/**
	 * Evaluate the xpathExpression on a specific xml  
	 * @param xmlDocument The Node/Document where to apply the xpathExpression
	 * @param xpath The xpathExpression that must be evaluated to string
	 * @return The value or <code>null</code> if there is an error during evaluation
	 */
	public static String evalXPath(Node xmlDocument, String xpath){				
		String toReturn = null;
		
		try {			
			XPathExpression xPathExpression = xPath.get().compile(xpath);
			// With STRING, an expression that selects nothing yields an empty string, so null here
			// means only that the expression failed.
			toReturn = (String)xPathExpression.evaluate(xmlDocument, XPathConstants.STRING);

		} catch (XPathExpressionException e) {
			logger.warn("Error evaluating xpath", e);
		}
		return toReturn;
	}
	
	public static Node getNodeByXPath(Node xmlDocument, String xpath){
		Node toReturn = null;
		try {			
			XPathExpression xPathExpression = xPath.get().compile(xpath);
			// NODE yields the first selected node in document order, or null when nothing matches.
			toReturn = (Node) xPathExpression.evaluate(xmlDocument, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			logger.warn("Error evaluating xpath", e);
		}
		return toReturn;
	}
	
	public static NodeList getNodesByXPath(Node xmlDocument, String xpath){
		NodeList toReturn = null;
		try {			
			XPathExpression xPathExpression = xPath.get().compile(xpath);
			// An empty match gives an empty NodeList, so a null result means the expression
			// failed.
			toReturn = (NodeList) xPathExpression.evaluate(xmlDocument, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			logger.warn("Error evaluating xpath", e);
		}
		return toReturn;
	}

	/**
	 * The new element is appended as the last child of the first node the xpath selects, and the
	 * new element is returned; null when the xpath selects no node.
	 */
	public static Node createNode(Document xmlDocument, String xpath, String name){
		Element el = null;
		
		try {			
			XPathExpression xPathExpression = xPath.get().compile(xpath);
			Node node = (Node) xPathExpression.evaluate(xmlDocument, XPathConstants.NODE);
			if (node == null) {
				return null;
			}
			el = xmlDocument.createElement(name);
			node.appendChild(el);
		} catch (XPathExpressionException e) {
			logger.warn("Error evaluating xpath", e);
		}
		return el;
	}
	
	/**
	 * Works like the three-argument createNode, but sets one attribute on the new element before
	 * appending it.
	 */
	public static Node createNode(Document xmlDocument, String xpath, String name, String attributeName, String attributeValue){
		Element el = null;
		
		try {			
			XPathExpression xPathExpression = xPath.get().compile(xpath);
			Node node = (Node) xPathExpression.evaluate(xmlDocument, XPathConstants.NODE);
			if (node == null) {
				return null;
			}
			el = xmlDocument.createElement(name);
			el.setAttribute(attributeName, attributeValue);
			node.appendChild(el);
		} catch (XPathExpressionException e) {
			logger.warn("Error evaluating xpath", e);
		}
		return el;
	}
	
	/**
	 * Deep-imports a copy of the node, leaving the original in its own document, and makes the
	 * copy the new document's root. If the parser cannot be configured, null is returned.
	 */
	public static Document create(Node node){
		Document doc = null;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Node newNode = doc.importNode(node, true);
			doc.appendChild(newNode);
		} catch (ParserConfigurationException e) {
			logger.error("Error creating sysAttribute structure");
		}		
		return doc;
		
	}
	
	/**
	 * Unlike the other methods, this is an instance method. The DOM throws if doc already has a
	 * root element.
	 */
	public Document importNode(Document doc, Node node){
		doc.appendChild(doc.importNode(node, true));
		return doc;
	}
}
