/*
 * Parses the importer's XML configuration once, in the constructor, into plain fields and a map of
 * per-type settings; after that the object is only read through getters. The constructor reads
 * single values with text(), the two server elements with serverData(), and the callback template
 * through the servlet context. It then builds a MethodeType for each /chp/type element, with its
 * XSLT sets and post-import actions. ConfigWrapper creates it at startup, and
 * EncryptionManager.init takes the key and iteration count from it.
 */
package com.evmefen.chp.dad.config;

import com.evmefen.chp.dad.config.calback.ServerData;
import com.evmefen.chp.dad.config.types.MethodeType;
import com.evmefen.chp.dad.config.types.MethodeTypeXslt;
import com.evmefen.common.util.XPathUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The importer's configuration, read from the XML file under WEB-INF. Paths in it are web
 * application paths; the callback template is read once, here.
 */
public class Config
{
    /** The servlet context attribute the configuration is stored under. */
    public static final String CONTEXT_NAME = Config.class.getName();

    private ServerData               dataServer;
    private ServerData               callbackServer;
    private String                   template;
    private String                   methodeInstance;
    private String                   temporaryWorkFolder;
    private String                   debugDumpMetadataPath;
    private String                   secretKey;
    private int                      iterations;
    /**
     * Keyed by each type element's name attribute, which getType matches against a mime type; a
     * second type element with the same name replaces the first.
     */
    private Map<String, MethodeType> types = new HashMap<String, MethodeType>();

    /**
     * Reads the configuration; the template path is resolved in the web application.
     */
    public Config(InputStream xml, ServletContext context) throws IOException, SAXException, ParserConfigurationException
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        methodeInstance = text(doc, "/chp/methodeInstance");
        temporaryWorkFolder = text(doc, "/chp/temporaryWorkFolder");
        debugDumpMetadataPath = text(doc, "/chp/debugDumpMetadataPath");
        secretKey = text(doc, "/chp/encryption/@key");
        // A missing or blank iterations attribute reaches parseInt as null and throws
        // NumberFormatException, so the whole constructor fails.
        iterations = Integer.parseInt(text(doc, "/chp/encryption/@iterations"));
        dataServer = serverData(XPathUtil.getNodeByXPath(doc, "/chp/dataServer"));
        callbackServer = serverData(XPathUtil.getNodeByXPath(doc, "/chp/callbackServer"));
        // Loaded through the servlet context because the template path is a web application path;
        // the stream is closed in finally even when reading it fails.
        InputStream templateStream = context.getResourceAsStream(text(doc, "/chp/template"));
        try
        {
            template = IOUtils.toString(templateStream, "UTF-8");
        } finally
        {
            templateStream.close();
        }

        NodeList typeNodes = XPathUtil.getNodesByXPath(doc, "/chp/type");
        for(int i = 0; i < typeNodes.getLength(); i++)
        {
            Element typeNode = (Element) typeNodes.item(i);
            MethodeType type = new MethodeType();
            // name, importType and allowedExtensions come straight from getAttribute, so an absent
            // attribute gives an empty string, not null, and is not trimmed; the text() values
            // below are trimmed, and a blank one becomes null.
            type.setName(typeNode.getAttribute("name"));
            type.setImportType(typeNode.getAttribute("importType"));
            type.setAllowedExtensions(typeNode.getAttribute("allowedExtensions"));
            // The XPath is relative and is evaluated with the type element as its context node, as
            // are the xslt, action and param lookups.
            type.setObjectType(text(typeNode, "@objectType"));
            type.setFormatName(text(typeNode, "@formatName"));
            type.setThumbnailPath(text(typeNode, "@thumbnailPath"));
            NodeList xsltNodes = XPathUtil.getNodesByXPath(typeNode, "xslt");
            for(int j = 0; j < xsltNodes.getLength(); j++)
            {
                Element xsltNode = (Element) xsltNodes.item(j);
                MethodeTypeXslt xslt = new MethodeTypeXslt();
                xslt.setTeam(xsltNode.getAttribute("team"));
                // Walks the direct children in document order, so the content, meta and system
                // stylesheets each keep their configured order; text nodes, comments and other
                // element names are skipped.
                for(Node n = xsltNode.getFirstChild(); n != null; n = n.getNextSibling())
                {
                    if("content".equals(n.getNodeName()))
                        xslt.addContentXslt(n.getTextContent().trim());
                    else if("meta".equals(n.getNodeName()))
                        xslt.addMetaXslt(n.getTextContent().trim());
                    else if("system".equals(n.getNodeName()))
                        xslt.addSystemXslt(n.getTextContent().trim());
                }
                type.putMethodeTypeXslt(xslt);
            }
            NodeList actionNodes = XPathUtil.getNodesByXPath(typeNode, "action");
            for(int j = 0; j < actionNodes.getLength(); j++)
            {
                Element actionNode = (Element) actionNodes.item(j);
                Action action = new Action(actionNode.getAttribute("name"));
                NodeList paramNodes = XPathUtil.getNodesByXPath(actionNode, "param");
                for(int k = 0; k < paramNodes.getLength(); k++)
                {
                    Element paramNode = (Element) paramNodes.item(k);
                    action.getParams().add(new Param(paramNode.getAttribute("name"), paramNode.getAttribute("value")));
                }
                type.addPostImportAction(action);
            }
            types.put(type.getName(), type);
        }
    }

    /**
     * Returns null for a null, empty or whitespace-only result and the trimmed text otherwise. For
     * example, "  /Temp/CHP " gives "/Temp/CHP" and "   " gives null, so callers only need to test
     * an absent setting against null.
     */
    private static String text(Node node, String xpath)
    {
        String value = XPathUtil.evalXPath(node, xpath);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * Expects an element such as /chp/dataServer. Each absent attribute becomes an empty string,
     * except port: parseInt throws NumberFormatException when port is absent or not numeric.
     */
    private static ServerData serverData(Node node)
    {
        Element e = (Element) node;
        return new ServerData(e.getAttribute("host"), Integer.parseInt(e.getAttribute("port")), e.getAttribute("schema"),
                e.getAttribute("url"), e.getAttribute("urlEntry"), e.getAttribute("urlContent"), e.getAttribute("urlThumbnail"));
    }

    public ServerData getDataServer()
    {
        return dataServer;
    }

    public ServerData getCallbackServer()
    {
        return callbackServer;
    }

    /**
     * The callback message, with the placeholders that the CHP clients replace.
     */
    public String getTemplate()
    {
        return template;
    }

    /**
     * The type configured for a Methode mime type, or null.
     */
    public MethodeType getType(String mimeType)
    {
        // An exact, case-sensitive string match against the configured names.
        return types.get(mimeType);
    }

    public String getMethodeInstance()
    {
        return methodeInstance;
    }

    public String getTemporaryWorkFolder()
    {
        return temporaryWorkFolder;
    }

    public String getDebugDumpMetadataPath()
    {
        return debugDumpMetadataPath;
    }

    public String getSecretKey()
    {
        return secretKey;
    }

    public int getIterations()
    {
        return iterations;
    }
}
