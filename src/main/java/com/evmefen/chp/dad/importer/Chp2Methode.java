/*
 * Serves the GET request that imports one CHP object into Methode. The request carries
 * comma-separated lists of ids, mime types, file names and titles, and eomIndex picks the entry to
 * use. The mime type selects a MethodeType from the shared Config, and the file extension must be
 * allowed for that type. The request then goes to the importer of the type, together with the CHP
 * client and encryption manager built once in init. A blank body answers any request that does not
 * throw.
 */
package com.evmefen.chp.dad.importer;

import com.evmefen.chp.common.client.CHPClient;
import com.evmefen.chp.common.client.CHPClientImpl;
import com.evmefen.chp.dad.common.utils.security.EncryptionManager;
import com.evmefen.chp.dad.config.Config;
import com.evmefen.chp.dad.config.types.MethodeType;
import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class Chp2Methode extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = Logger.getLogger(Chp2Methode.class);
    
    // servlet configuration
    private EncryptionManager   encryptionManager;
    /**
     * Built in init and shared by all requests, like the encryption manager.
     */
    private CHPClient               client;
    private Config              config;                    // configuration
    
    /**
     * initialize the servlet environment
     */
    public void init(ServletConfig cfg) throws ServletException
    {
        // Calling super.init first keeps getServletConfig and getServletContext working for this
        // servlet.
        super.init(cfg);
        // The Config must already be stored in the servlet context under CONTEXT_NAME. Otherwise
        // both helpers below receive null.
        this.config = (Config) cfg.getServletContext().getAttribute(Config.CONTEXT_NAME);
        this.encryptionManager = new EncryptionManager();
        this.encryptionManager.setConfig(config);
        // Each helper gets its configuration before init is called. The client also needs the
        // encryption manager that was initialized first.
        this.encryptionManager.init();
        this.client = new CHPClientImpl();
        this.client.setConfig(config);
        this.client.setEncryptionManager(encryptionManager);
        this.client.init();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        boolean temp;
        try
        {
            // parseBoolean never throws; a missing parameter or any text other than "true", in any
            // case, gives false.
            temp = Boolean.parseBoolean(request.getParameter("temp"));
        }
        catch(Exception ex)
        {
            temp = false;
        }
        int objectIndex = 0;
        try
        {
            // eomIndex is 1-based, so eomIndex=2 selects the second list entry, index 1. A missing
            // or non-numeric value leaves index 0.
            objectIndex = Integer.parseInt(request.getParameter("eomIndex")) - 1;
        } catch (Exception e)
        { /* ignore */
        }

        String skey = request.getParameter("skey");
        String loid = request.getParameter("eomid");

        // The title is optional. A missing parameter or a too-short list leaves it empty instead of
        // failing the request.
        String publicationTitle = "";
        try
        {
            publicationTitle = request.getParameter("title").split(",")[objectIndex].trim();
        } catch (Exception e)
        {
            if (logger.isDebugEnabled())
                logger.debug("No publication title");
        }
        // Unlike the title, these three lists are required. A missing parameter or a list shorter
        // than the index throws and fails the request.
        String chpId = request.getParameter("id").split(",")[objectIndex].trim();
        String mimeType = request.getParameter("eomMimeType").split(",")[objectIndex].trim();
        String filename = request.getParameter("eomFileName").split(",")[objectIndex].trim();
        // For "clip.MP3" the extension is "MP3", and checkExtension lowercases it before the
        // lookup.
        String ext = FilenameUtils.getExtension(filename);
        if(logger.isDebugEnabled())
        {
            logger.debug(String.format("Index:_%d, filename: %s, type: %s, chpId: %s", objectIndex, filename, mimeType, chpId));
            logger.debug(String.format("Publication title: #%s#", publicationTitle));
        }
        
        // config
        Config config = (Config) getServletContext().getAttribute(Config.CONTEXT_NAME);
        // retrieves the methode type 
        MethodeType mtype = config.getType(mimeType);
        
        // The importer gets the whole request context, including the temp flag and the 0-based
        // index.
        if(mtype.checkExtension(ext))
            mtype.getImportType().getImporter().importObject(request, response, getServletContext(), mtype, config,
                    client, encryptionManager, temp, objectIndex, skey, loid, chpId, publicationTitle);
        else
        {
            // A refused extension is only logged, and the request still ends normally with the
            // blank body.
            logger.error(String.format("Invalid exception %s for Methode Type %s", ext, mtype));
        }
        // A single blank is written as the response body after an import or a refused extension. A
        // failed import throws, and the request gets an error status instead.
        response.getWriter().print(" ");
    }
    
    /**
     * Parses a local XML file as read from disk, then parses it again after HTML-entity encoding
     * of the whole text. Each time it prints whether the literal "&amp;nbsp;" appears and whether
     * parsing succeeds.
     */
    public static void main(String[] args) throws IOException
    {
        FileInputStream content = new FileInputStream("C:\\dev\\test\\table.xml");
        byte[] bytes = IOUtils.toByteArray(content);
        System.out.println(new String(bytes).contains("&amp;nbsp;"));
        try
        {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
            System.out.println("ok");
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        } 
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        
        // htmlentities re-encodes the whole text, so the second check and parse see the encoded
        // form.
        bytes = HTMLEntities.htmlentities(new String(bytes)).getBytes();
        System.out.println(new String(bytes).contains("&amp;nbsp;"));
        try
        {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
            System.out.println("ok");
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        } 
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
    }
}
