package com.evmefen.common.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utilities to apply xsl transformations
 */

public class XUtils {
	
	private static final Logger log = Logger.getLogger(XUtils.class);
	
	
	/**
	 * The target document is created before the transform. A transform error is logged and thrown
	 * as an IllegalStateException.
	 */
	public static Document applyXslt(Document item, InputStream xsltInputStream) {
		Document toReturn=null;
		try {
			toReturn = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Source xmlSource = new DOMSource(item);

			// The stylesheet stream is read here; the caller still owns it and closes it.
			Source xsltSource = new StreamSource(xsltInputStream);

			Result result = new DOMResult(toReturn);

			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer trans = transFact.newTransformer(xsltSource);
			trans.transform(xmlSource, result);

		} catch (TransformerException e) {
			log.error("Error evaluating xslt: ", e);
			throw new IllegalStateException(e);
		} catch (ParserConfigurationException e) {
			log.error("Error creating dom: ", e);
			throw new IllegalStateException(e);
		}
		return toReturn;
	}
	
	
	/**
	 * Returns the stream it was given. A failure is logged and thrown as an IllegalStateException,
	 * since the stream may hold partial output.
	 */
	public static OutputStream applyXsltAsStream(Document item, InputStream xsltInputStream, OutputStream outputStream) {
		try {
			Source xmlSource = new DOMSource(item);

			Source xsltSource = new StreamSource(xsltInputStream);

			Result result = new StreamResult(outputStream);

			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer trans = transFact.newTransformer(xsltSource);
			trans.transform(xmlSource, result);

		} catch (TransformerException e) {
			log.error("Error evaluating xslt: ", e);
			throw new IllegalStateException(e);
		}
		return outputStream;
	}
	
	
	/**
	 * Same as the Document form, but the input XML is read from a stream.
	 */
	public static OutputStream applyXsltAsStream(InputStream item, InputStream xsltInputStream, OutputStream outputStream) {
		try {
			Source xmlSource = new StreamSource(item);

			Source xsltSource = new StreamSource(xsltInputStream);

			Result result = new StreamResult(outputStream);

			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer trans = transFact.newTransformer(xsltSource);
			trans.transform(xmlSource, result);

		} catch (TransformerException e) {
			log.error("Error evaluating xslt: ", e);
			throw new IllegalStateException(e);
		}
		return outputStream;
	}
	
	
	public static String applyXsltAsString(Document item, InputStream xsltInputStream) {
		String toReturn=null;
		try {
			Source xmlSource = new DOMSource(item);

			Source xsltSource = new StreamSource(xsltInputStream);

			// Each written byte becomes one char with the same value (0–255). Bytes are not
			// decoded as any charset.
			OutputStream os = new OutputStream(){
				private StringBuilder string = new StringBuilder();

				@Override
				public void write(int b) throws IOException {
					this.string.append((char) b );
				}

				@Override
				public String toString(){
					return this.string.toString();
				}
			};

			Result result = new StreamResult(os);

			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer trans = transFact.newTransformer(xsltSource);
			trans.transform(xmlSource, result);
			// Leading and trailing whitespace of the serialized result is removed.
			toReturn = os.toString().trim();

		} catch (TransformerException e) {
			log.error("Error evaluating xslt: ", e);
		}
		return toReturn;
	}
	
	
	/** Apply multiple xslt file in chain
	 * @param item InputStream used to read the initial xml
	 * @param xsltInputStream List of InputStreams
	 * @return the final transformed outputstream
	 */
	public static OutputStream applyMultipleXslt(InputStream item,OutputStream outputStream,FileInputStream... xsltInputStream){
		
		DocumentBuilderFactory dbf;
		TransformerFactory transFact = TransformerFactory.newInstance();
		
		try {
			dbf = DocumentBuilderFactory
					.newInstance();
			// The parser used for the input and for every intermediate result does not validate,
			// ignores external entities, and skips loading external DTDs.
			dbf.setValidating(false);
			// ignore external entities and DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Source xmlSource = new DOMSource(db.parse(item));
			// With no stylesheets the loop does nothing, and outputStream is returned with nothing
			// written to it.
			for(int i=0;i<xsltInputStream.length;i++){

								
				Source xsltSource = new StreamSource(xsltInputStream[i]);
				
				ByteArrayOutputStream baos=new ByteArrayOutputStream(); 
				
				Result result;
				// Only the last stage writes into outputStream. Earlier stages write to an
				// in-memory buffer.
				if(i!=xsltInputStream.length-1){
					result = new StreamResult(baos);
				}
				else{
					result = new StreamResult(outputStream);
				}
				Transformer trans = transFact.newTransformer(xsltSource);
				trans.transform(xmlSource, result);
				if(i<xsltInputStream.length-1){
					byte[] bytes = baos.toByteArray();
					if (log.isDebugEnabled()) {
						log.debug(String.format("Iteration %d: %s", i, new String(bytes)));
					}
					// The buffered bytes are parsed back into a DOM so the next stylesheet sees
					// well-formed XML.
					xmlSource = new DOMSource(db.parse(new ByteArrayInputStream(bytes)));								
				}							
			}
			return outputStream;
		} catch (TransformerException e) {
			log.error("Error evaluating xslt: ", e);
			throw new IllegalStateException(e);
		} catch (ParserConfigurationException e) {
			log.error("Error evaluating xslt: ", e);
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			log.error("Error evaluating xslt: ", e);
			throw new IllegalStateException(e);
		} catch (IOException e) {
			log.error("Error evaluating xslt: ", e);
			// Only this branch also prints the trace to standard error.
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}
	
	/** Apply multiple xslt file in chain
	 * @param item InputStream used to read the initial xml
	 * @param xsltInputStream List of InputStreams
	 * @return the final transformed outputstream
	 */
	public static OutputStream applyMultipleXslt(InputStream item,OutputStream outputStream, Map<String, Object> params, FileInputStream... xsltInputStream){
		
		DocumentBuilderFactory dbf;
		TransformerFactory transFact = TransformerFactory.newInstance();
		
		try {
			dbf = DocumentBuilderFactory
					.newInstance();
			dbf.setValidating(false);
			// ignore external entities and DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Source xmlSource = new DOMSource(db.parse(item));
			for(int i=0;i<xsltInputStream.length;i++){
								
				Source xsltSource = new StreamSource(xsltInputStream[i]);
				
				ByteArrayOutputStream baos=new ByteArrayOutputStream(); 
				
				Result result;
				if(i!=xsltInputStream.length-1){
					result = new StreamResult(baos);
				}
				else{
					result = new StreamResult(outputStream);
				}
				Transformer trans = transFact.newTransformer(xsltSource);
				// setting custom parameters
				for(Map.Entry<String, Object> param : params.entrySet()){
					trans.setParameter(param.getKey(), param.getValue());
				}
				
				trans.transform(xmlSource, result);
				if(i<xsltInputStream.length-1){
					byte[] bytes = baos.toByteArray();
					if (log.isDebugEnabled()) {
						log.debug(String.format("Iteration %d: %s", i, new String(bytes)));
					}
					xmlSource = new DOMSource(db.parse(new ByteArrayInputStream(bytes)));								
				}							
			}
			return outputStream;
		} catch (TransformerException e) {
			log.error("Error evaluating xslt: ", e);
			throw new IllegalStateException(e);
		} catch (ParserConfigurationException e) {
			log.error("Error evaluating xslt: ", e);
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			log.error("Error evaluating xslt: ", e);
			throw new IllegalStateException(e);
		} catch (IOException e) {
			log.error("Error evaluating xslt: ", e);
			throw new IllegalStateException(e);
		}
	}
	
	/** Apply multiple xslt file in chain
	 * @param item Document used to read the initial xml
	 * @param xsltInputStream List of InputStreams
	 * @return the final transformed outputstream
	 */
	public static OutputStream applyMultipleXslt(Document item,OutputStream outputStream,FileInputStream... xsltInputStream){
		// Streams through a chain of SAX handlers, so intermediate results are never serialized or
		// re-parsed. With no stylesheets nothing is written, as in the other chains.
		if (xsltInputStream.length == 0) {
			return outputStream;
		}
		try{
			SAXTransformerFactory stf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
			
	    	Templates[] templates = new Templates[xsltInputStream.length];
	    	TransformerHandler[] th = new TransformerHandler[xsltInputStream.length];
	    	
	    	for (int i = 0; i < templates.length; i++) {
	    		// Every stylesheet is compiled up front, before any data flows through the chain.
	    		templates[i] = stf.newTemplates(new StreamSource(xsltInputStream[i]));
	    		th[i] = stf.newTransformerHandler(templates[i]); // here created all the xslt handlers
			}
	    	
	    	for (int i = 0; i < th.length-1; i++) {
	    		// Handler i sends its SAX events into handler i+1. For three stylesheets: 0→1,
	    		// 1→2, and 2→outputStream.
	    		th[i].setResult(new SAXResult(th[i+1])); //here we set the result handler of every entry;
			}
	    	th[th.length-1].setResult(new StreamResult(outputStream)); //here we bind the last handler with the out stream
	    	
	    	// An identity transformer turns the source DOM into SAX events for the first handler.
	    	Transformer t = stf.newTransformer(); //here we create the Transformer used to feed the first handler
			
			t.transform(new DOMSource(item), new SAXResult(th[0])); //here, from the source document, we write towards the first xslt handler
	
	    	return outputStream;
		} catch (TransformerConfigurationException e) {
			log.error("Error configuring the transformation", e);
			throw new IllegalStateException(e);
		} catch (TransformerException e) {
			log.error("Error applying the transformation", e);
			throw new IllegalStateException(e);
		}
	}
	
	public static String evalXPath(Object item, String xpathExpression) {
		String toReturn=null;
		// A new XPath is created on each call, so this method keeps no per-thread state.
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			XPathExpression expr = xpath.compile(xpathExpression);
			toReturn = (String) expr.evaluate(item, XPathConstants.STRING);
		} catch (XPathException xpe) {
			log.error("Error evaluating xpath expression: ", xpe);
		}
		// Logged even after a failure, in which case the value shown is null.
		log.debug("evalXPath(" + xpathExpression + "): " + toReturn);
		return toReturn;
	}


	public static String evalXslt(Document item, File xsltFile) {
		String toReturn=null;
		try {
			Source xmlSource = new DOMSource(item);

			// The stylesheet is read from the file, so relative includes in it resolve against the
			// file's location.
			Source xsltSource = new StreamSource(xsltFile);

			// Bytes are widened to chars one by one, as in applyXsltAsString.
			OutputStream os = new OutputStream(){
				private StringBuilder string = new StringBuilder();

				@Override
				public void write(int b) throws IOException {
					this.string.append((char) b );
				}

				@Override
				public String toString(){
					return this.string.toString();
				}
			};

			Result result = new StreamResult(os);

			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer trans = transFact.newTransformer(xsltSource);
			trans.transform(xmlSource, result);
			toReturn = os.toString().trim();

		} catch (TransformerException e) {
			log.error("Error evaluating xslt: ", e);
		}
		return toReturn;
	}
	
	public static String evalXslt(Document item, String xsltFile) {
		return evalXslt(item, new File(xsltFile));
	}
	
	
	/**
	 * Execute a xpathExpression against a xml
	 * @param doc It can be a Document or a Node
	 * @param xpathExpression The xpathExpression that must be evaluated to NodeSet
	 * @return the first Node from the result of the evaluation
	 * @throws XPathExpressionException
	 */
	public static Node readXMLNode(Object doc, String xpathExpression) throws XPathExpressionException{
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expr = xpath.compile(xpathExpression);
		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		// item(0) gives null for an empty match, so the caller gets null when nothing matches.
		return nodes!=null?nodes.item(0):null;
	}
	
	/**
	 * Execute a xpathExpression against a xml
	 * @param doc It can be a Document or a Node
	 * @param xpathExpression The xpathExpression that must be evaluated to NodeSet
	 * @return The resulting NodeList
	 * @throws XPathExpressionException
	 */
	public static NodeList readXMLNodes(Object doc, String xpathExpression) throws XPathExpressionException{
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expr = xpath.compile(xpathExpression);
		// The result is never null on success. An empty match yields an empty list.
		return (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		
	}
	
	/**
	 * Convert a string from utf8 to iso8859-1
	 * @param s The source String
	 * @return the target String
	 */
	public static String utf8ToIso88591(String s){
		Charset utf8Charset = Charset.forName("UTF-8");
		Charset iso88591Charset = Charset.forName("ISO-8859-1");
		// Encodes to UTF-8 bytes, then reads each byte as one ISO-8859-1 char. For example, "é" (2
		// bytes) becomes the two chars "Ã©".
		return new String(s.getBytes(utf8Charset), iso88591Charset);
	}
	
	/**
	 * Convert a string from utf16 to iso8859-1
	 * @param s The source String
	 * @return the target String
	 */
	public static String utf16ToIso88591(String s){
		Charset utf16Charset = Charset.forName("UTF-16");
		Charset iso88591Charset = Charset.forName("ISO-8859-1");
		return new String(s.getBytes(utf16Charset), iso88591Charset);
	}
	
	/**
	 * Convert a string from charset.from to charset.to
	 * @param s The source String
	 * @return the target String
	 */
	public static String changeCharset(String s, Charset from, Charset to){
		// Encodes with `from` and decodes with `to`, so the length changes whenever the two byte
		// layouts differ.
		return new String(s.getBytes(from), to);
	}
	
	/**
	 * Convert a Node to a String
	 * @param n
	 * @return the target String
	 * @throws TransformerException
	 */
	public static String domToString(Node n) throws TransformerException{
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer m = tf.newTransformer();
        DOMSource source = new DOMSource(n);
        StreamResult result = new StreamResult(new StringWriter());
        // Uses an identity transform with default output settings, including the XML declaration
        // the transformer emits by default.
        m.transform(source, result);
        return result.getWriter().toString();
	}
	
	/**
	 * Convert a Node to a String
	 * @param n
	 * @param charset
	 * @return the target String
	 * @throws TransformerException
	 */
	public static String domToString(Node n, Charset charset) throws TransformerException{
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer m = tf.newTransformer();
        // The charset is declared in the XML declaration, and characters it lacks are escaped.
        m.setOutputProperty(OutputKeys.ENCODING, charset.name());
        DOMSource source = new DOMSource(n);
        StreamResult result = new StreamResult(new StringWriter());
        m.transform(source, result);
        return result.getWriter().toString();
	}
	
    /**
     * Convert the document to an OuputStream
     * 
     * @param n
     * @param stream
     * @throws TransformerException
     */
	public static void domToStream(Node n, OutputStream stream) throws TransformerException{
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer m = tf.newTransformer();
        DOMSource source = new DOMSource(n);
        StreamResult result = new StreamResult(stream);
        // The stream is written to but not flushed or closed here; the caller owns it.
        m.transform(source, result);
      
	}
	
    /**
     * Clone the document using a transformer.
     * 
     * @param doc
     * @return the cloned Document
     * @throws TransformerException
     */
    public static Document clone(final Document doc) throws TransformerException {
        TransformerFactory tfactory = TransformerFactory.newInstance();
        Transformer tx = tfactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        // A DOMResult without a node makes the transformer create a new Document, so the copy
        // shares no nodes with doc.
        DOMResult result = new DOMResult();

        tx.transform(source, result);
        return (Document) result.getNode();
    }
    
}
