/*
 * Imports one audio entry from the CHP data server into an existing repository object. It finds
 * the user session from skey and fetches the entry by chpId over HTTP, with the encrypted user
 * name as the credential, reading the whole body into memory once. The object found by loid is
 * locked and may be retyped. It then gets its content, attributes and system attributes from the
 * team's content, meta and system XSLT chains, each run on the same bytes, and is unlocked.
 * Outside temporary mode, post-import actions run and the object's uuid is linked back to the CHP
 * id.
 */
package com.evmefen.chp.dad.importer.workers;

import EOM.File;
import EOM.FileHelper;
import EOM.InvalidAttributes;
import EOM.InvalidType;
import EOM.InvalidURI;
import EOM.ObjectAdmin;
import EOM.ObjectAdminHelper;
import EOM.ObjectLocked;
import EOM.ObjectLockedByMe;
import EOM.ObjectNotFound;
import EOM.ObjectNotLocked;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.ScriptError;
import EOM.WriteFormat;

import com.evmefen.chp.common.client.CHPClient;
import com.evmefen.chp.common.client.exception.CHPHttpException;
import com.evmefen.chp.dad.common.utils.security.EncryptionManager;
import com.evmefen.chp.dad.config.Action;
import com.evmefen.chp.dad.config.Config;
import com.evmefen.chp.dad.config.Param;
import com.evmefen.chp.dad.config.calback.ServerData;
import com.evmefen.chp.dad.config.types.MethodeType;
import com.evmefen.chp.dad.config.types.MethodeTypeXslt;
import com.evmefen.common.util.XUtils;
import com.evmefen.eom.EomOutputStream;
import com.evmefen.wa.util.EomDb;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import web.SessionData;

public class AudioImporter implements Importer
{
    private static Logger logger = Logger.getLogger(AudioImporter.class);
    
    @Override
    public void importObject(HttpServletRequest request, HttpServletResponse response, ServletContext context, MethodeType mtype, Config config,
            CHPClient client, EncryptionManager encryptionManager, boolean temp, int objectIndex, String skey, String loid, String chpId,
            String publicationTitle) throws IOException
    {
        // The refresh ties the stored session data to the current HTTP session before the
        // repository connection is taken from it.
        SessionData sdata = SessionData.getSessionData(skey);
        SessionData.refresh(request.getSession(), sdata);        
        EomDb db = sdata.getEomDb();
        // Created per call and shut down in the outer finally, so no connection outlives the
        // request.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        
        try
        {
            String user = db.getUserName();
            // The plain name is kept for the exception and the CHP link. The encrypted form is
            // only the HTTP credential.
            String encryptedUser = encryptionManager.encrypt(db.getUserName());
            
            // Chains are chosen by the session's current team, falling back to the type's default
            // entry.
            MethodeTypeXslt typeXslts = mtype.getMethodeTypeXslt(db.getSession().get_current_team());
            
            ServerData dataServer = config.getDataServer();
            // prepare http client
            HttpHost targetHost = new HttpHost(dataServer.getHost(), dataServer.getPort(), dataServer.getSchema());
            // The credentials are scoped to the data server's host and port only.
            httpclient.getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
                    new UsernamePasswordCredentials(encryptedUser, ""));
            
            // create the get url
            String url = dataServer.getUrlEntry(chpId);
            
            if(logger.isDebugEnabled())
                logger.debug(String.format("Getting data from url: %s", url));
            
            // retrieves the InputStream from the CHP
            HttpGet httpGet = new HttpGet(url);
            HttpResponse clientResponse = httpclient.execute(httpGet);
            // Any status other than 200 aborts before any object is touched, and it is logged and
            // thrown on by the outer handler.
            if(clientResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            {
                throw new CHPHttpException(user, chpId, url, clientResponse.getStatusLine().getStatusCode(), clientResponse.getStatusLine().getReasonPhrase());
            }
            HttpEntity entity = null;
            try
            {
                // The entity is kept outside this try so the finally can consume it on every path.
                entity = clientResponse.getEntity();
                
                // resolves the paths of the default audio stylesheets
                String chpContentXsltFileName = context.getRealPath("/WEB-INF/CHP/imports/xsl/chp_content_audio.xsl");
                
                if (logger.isDebugEnabled())
                    logger.debug(String.format("chpContentXsltFileName %s", chpContentXsltFileName));

                String chpSystemXsltFileName = context.getRealPath("/WEB-INF/CHP/imports/xsl/chp_system_audio.xsl");
                
                if(logger.isDebugEnabled())
                    logger.debug(String.format("chpSystemXsltFileName %s", chpSystemXsltFileName));
                
                // reads the original text from the CHP
                byte[] bytes = IOUtils.toByteArray(entity.getContent());
                // Replaces &nbsp; with its numeric form so the text can go through the XML parser
                // behind the XSLTs. XML defines no nbsp entity unless a DTD declares it. ISO-8859-1
                // keeps every other byte as it is.
                bytes = new String(bytes, "ISO-8859-1").replaceAll("&nbsp;", "&#160;").getBytes("ISO-8859-1");
                
                if(logger.isDebugEnabled())
                    logger.debug(String.format("Original text received from chp id %s (audio): %s ", chpId, new String(bytes)));
                
                try
                {
                    // loid names an existing repository object, and the import overwrites it
                    // rather than creating a new one.
                    File file = FileHelper.narrow(db.getFileSystemObjectByLoid(loid));
                    String uuid = file.get_uuid_string();
                    // lock the object if not locked by me
                    try
                    {
                        // The object may already be locked by this user, which is fine. A lock
                        // held by anyone else raises ObjectLocked, which is logged and thrown on.
                        file.lock();
                    }
                    catch (ObjectLockedByMe me)
                    {
                        /* ignore */
                    }
                    // The object is unlocked in the finally below, also when a step fails.
                    try
                    {
                    
                        String objectType = mtype.getObjectType();
                        // A null or empty object type leaves the object's current type unchanged.
                        if(objectType != null && objectType.length() > 0)
                        {
                            ObjectAdmin oa = ObjectAdminHelper.narrow(db.getSession().resolve_initial_references("ObjectAdmin"));
                            oa.set_type_name_ex(file, objectType);
                            if(logger.isInfoEnabled())
                                logger.info(String.format("Object %s: set type %s", uuid, objectType));
                        }
                    
                        // write content to database
                        EomOutputStream eos = new EomOutputStream(file);
                        // The content goes through this buffer first, so nothing is streamed into
                        // the object while the transform can still fail.
                        ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
                        List<String> contentXslts = typeXslts.getContentXslts();
                        // With no content XSLTs the buffer stays empty, and a zero-length content
                        // is written to the object.
                        if(!contentXslts.isEmpty())
                        {
                            FileInputStream[] xsltsFiles = new FileInputStream[contentXslts.size()];
                            for(int i = 0; i< xsltsFiles.length; i++)
                            {
                                String xsltFile = contentXslts.get(i);
                                if(logger.isDebugEnabled())
                                    logger.debug(String.format("Applying content XSLT: %s", xsltFile));
                                xsltsFiles[i] = new FileInputStream(context.getRealPath(xsltFile));
                            }
                            // The stylesheets are chained in list order, with the CHP bytes as the
                            // input of the first.
                            XUtils.applyMultipleXslt(new ByteArrayInputStream(bytes), contentStream, xsltsFiles);
                            IOUtils.closeQuietly(xsltsFiles);
                        }
                        // The content stream is closed before the attributes are set, so the
                        // content write is finished first.
                        byte[] content = contentStream.toByteArray();
                        eos.write(content);
                        eos.close();
                        if(logger.isDebugEnabled())
                            logger.debug(String.format("Written content to object %s", uuid));

                        // Applies all the meta XSLTs
                        List<String> metaXslts = typeXslts.getMetaXslts();
                        // Each chain gets a fresh stream over the same bytes, which is why the
                        // body was read into memory once.
                        if(!metaXslts.isEmpty())
                        {
                            ByteArrayOutputStream metaStream = new ByteArrayOutputStream();
                            FileInputStream[] xsltsFiles = new FileInputStream[metaXslts.size()];
                            for(int i = 0; i< xsltsFiles.length; i++)
                            {
                                xsltsFiles[i] = new FileInputStream(context.getRealPath(metaXslts.get(i)));
                            }
                            XUtils.applyMultipleXslt(new ByteArrayInputStream(bytes), metaStream, xsltsFiles);
                            IOUtils.closeQuietly(xsltsFiles);
                            // writes the metadata
                            file.set_attributes(new String(new String(metaStream.toByteArray()).getBytes("UTF-8"), "iso-8859-1"));
                            if(logger.isDebugEnabled())
                                logger.debug(String.format("Written metadata to object %s", uuid));
                        }
                    
                        // Applies the system XSLTs
                        List<String> systemXslts = typeXslts.getSystemXslts();
                        if(!systemXslts.isEmpty())
                        {
                            ByteArrayOutputStream systemStream = new ByteArrayOutputStream();
                            FileInputStream[] xsltsFiles = new FileInputStream[systemXslts.size()];
                            for(int i = 0; i< xsltsFiles.length; i++)
                            {
                                xsltsFiles[i] = new FileInputStream(context.getRealPath(systemXslts.get(i)));
                            }
                            Map<String, Object> params = new HashMap<String, Object>();
                            // Outside temporary mode the params map stays empty, and it also stays
                            // empty when no temporary work folder is configured.
                            if(temp)
                            {
                                // if temporary mode is set, an extra parameter is passed to the xslt 
                                if(config.getTemporaryWorkFolder() != null)
                                    params.put("workfolder", config.getTemporaryWorkFolder());
                            }
                            XUtils.applyMultipleXslt(new ByteArrayInputStream(bytes), systemStream, params, xsltsFiles);
                            IOUtils.closeQuietly(xsltsFiles);
                            // writes the system attributes
                            file.set_system_attributes(new String(systemStream.toByteArray()));
                            if(logger.isDebugEnabled())
                                logger.debug(String.format("Written sys attributes to object %s", uuid));
                        }
                    
                    } finally
                    {
                        // The unlock happens on success and after any exception above.
                        file.unlock();
                    }

                    // These steps run only after the unlock, so an action never finds the object
                    // still locked by this import.
                    if(!temp)
                    {
                        // do post import actions
                        List<Action> postImportActions = mtype.getPostImportActions();
                        for(Action action : postImportActions)
                        {
                            // Parameters are joined as "name value " pairs, so (a,1),(b,2) gives
                            // "a 1 b 2 " with a trailing space.
                            StringBuilder sb = new StringBuilder();
                            for(Param param : action.getParams())
                                sb.append(param.getName()).append(" ").append(param.getValue()).append(" ");
                            String params = sb.toString();
                            // The returned flag is only logged, so a false result does not stop
                            // the remaining actions.
                            boolean result = file.do_action(action.getName(), params);
                            if(logger.isDebugEnabled())
                                logger.debug(String.format("Executed action: %s with params: %s; return %b", action.getName(), params, result));
                        }
                    }
                    
                    if(!temp)
                    {
                        // links the Methode uuid with the CHP id
                        if(logger.isDebugEnabled())
                            logger.debug(String.format("Calling setMethodeUuid on chp server (Methode uuid=%s, CHP id=%s)", uuid, chpId));
                        // The link is the last step, after content, attributes and actions have
                        // succeeded.
                        client.setMethodeUuid(uuid, chpId, config.getMethodeInstance(), user, publicationTitle);
                    }
                }
                catch (PermissionDenied e)
                {
                    logger.error("Error", e);
                    throw new IOException(e);
                }
                catch (ObjectNotFound e)
                {
                    logger.error("Error", e);
                    throw new IOException(e);
                }
                catch (RepositoryError e)
                {
                    logger.error("Error", e);
                    throw new IOException(e);
                }
                catch (InvalidURI e)
                {
                    logger.error("Error", e);
                    throw new IOException(e);
                }
                catch (ObjectLocked e)
                {
                    logger.error("Error", e);
                    throw new IOException(e);
                }
                catch (InvalidAttributes e)
                {
                    logger.error("Error", e);
                    throw new IOException(e);
                }
                catch (ObjectNotLocked e)
                {
                    logger.error("Error", e);
                    throw new IOException(e);
                }
                catch (InvalidType e)
                {
                    logger.error("Error", e);
                    throw new IOException(e);
                }
                catch (ScriptError e)
                {
                    logger.error("Error", e);
                    throw new IOException(e);
                }
            }
            catch (IllegalStateException e)
            {
                logger.error("Error", e);
                throw new IOException(e);
            }
            finally
            {
                // Consuming the entity releases the response body even when reading or importing
                // failed.
                if (entity != null)
                    EntityUtils.consume(entity);
            }
        }
        catch (RepositoryError e)
        {
            logger.error("Error", e);
            throw new IOException(e);
        }
        catch (PermissionDenied e)
        {
            logger.error("Error", e);
            throw new IOException(e);
        }
        catch (InvalidKeyException e)
        {
            logger.error("Error", e);
            throw new IOException(e);
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error("Error", e);
            throw new IOException(e);
        }
        catch (NoSuchPaddingException e)
        {
            logger.error("Error", e);
            throw new IOException(e);
        }
        catch (IllegalBlockSizeException e)
        {
            logger.error("Error", e);
            throw new IOException(e);
        }
        catch (BadPaddingException e)
        {
            logger.error("Error", e);
            throw new IOException(e);
        }
        catch (CHPHttpException e)
        {
            logger.error(e.getMessage(), e);
            throw new IOException(e);
        }
        finally
        {
            // Shutting the client down closes its connection, also when the entity was not read.
            httpclient.getConnectionManager().shutdown();
        }
    }
    

    /**
     * Copies the stream into the given write format. A failure while closing the output is
     * swallowed, so only a copy error propagates.
     */
    private static void updateFormatFromStream(InputStream is, WriteFormat format) throws IOException
    {
        EomOutputStream os = new EomOutputStream(format);
        try
        {
            writeBuffer(is, os);
        } finally
        {
            try
            {
                os.close();
            } catch (Exception e)
            { /* ignore */
            }
        }
    }
    
    /**
     * Copies in chunks of up to 1024 bytes until read returns -1. It closes neither stream, so
     * closing is left to the caller.
     */
    private static void writeBuffer(InputStream is, OutputStream os) throws IOException
    {
        byte[] buf = new byte[1024];
        int numRead;
        while ((numRead = is.read(buf)) != -1)
        {
            os.write(buf, 0, numRead);
        }
    }    
}
