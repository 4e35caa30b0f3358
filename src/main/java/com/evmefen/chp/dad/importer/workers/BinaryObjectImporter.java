/*
 * Imports one binary object from the CHP data server into an existing repository file identified
 * by loid. It first fetches the metadata for chpId over HTTP and fails before touching the
 * repository if that request is not 200. Under a lock on the file it then fetches and writes the
 * binary content, runs the configured meta and system XSLT chains over the metadata to set
 * attributes and system attributes, and optionally sets the object type. After unlocking, and only
 * when temp is false, it runs the post-import actions and reports the repository uuid back to the
 * CHP client. Repository, crypto and HTTP failures are logged and rethrown as IOException.
 */
package com.evmefen.chp.dad.importer.workers;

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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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

/**
 * Keeps no per-import state in fields; everything lives in locals of importObject, with only the
 * static logger shared.
 */
public class BinaryObjectImporter implements Importer {

	private static Logger logger = Logger.getLogger(BinaryObjectImporter.class);
	
	/**
	 * The session from skey supplies the repository connection, and loid names the target file
	 * that must already exist. When temp is true, the workfolder XSLT parameter can be set, and
	 * the post-import actions and the uuid callback are skipped. Every checked failure leaves as
	 * an IOException.
	 */
	@Override
	public void importObject(HttpServletRequest request,
			HttpServletResponse response, 
			ServletContext context,
			MethodeType mtype,
			Config config,
			CHPClient client,
			EncryptionManager encryptionManager,
			boolean temp,
			int objectIndex,
			String skey,
			String loid,
			String chpId,
			String publicationTitle) throws IOException 
	{
		/* Ottiene o crea la sessione su methode */
	    SessionData sdata = SessionData.getSessionData(skey);
	    SessionData.refresh(request.getSession(), sdata);
	    // This one connection serves every repository call below: the file lookup, lock, writes,
	    // type change and actions.
	    EomDb db = sdata.getEomDb();
	    // A fresh client per call, so its credentials apply only to this import; it is shut down
	    // in the outermost finally.
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    
	    try {
	    
		    String user = db.getUserName();
		    // The encrypted name becomes the basic-auth user name with an empty password, while
		    // the plain name goes into exceptions and the final callback. Encryption failures are
		    // caught at the bottom of the method.
		    String encryptedUser = encryptionManager.encrypt(db.getUserName());
		    
		    // Lista degli xslt da applicare sui diversi livelli
		    MethodeTypeXslt typeXslts = mtype.getMethodeTypeXslt(db.getSession().get_current_team());
		    
		    // CHP data server
		    ServerData dataServer = config.getDataServer();

		    
		    HttpHost targetHost = new HttpHost(dataServer.getHost(), dataServer.getPort(), dataServer.getSchema());
		    // Credentials are scoped to the data server's host and port only, so requests to any
		    // other host would not carry them.
		    httpclient.getCredentialsProvider().setCredentials(
		            new AuthScope(targetHost.getHostName(), targetHost.getPort()), 
		            new UsernamePasswordCredentials(encryptedUser, ""));
	    	

		    /* prelevo i metadati dal server REST del chp	*/ 
		    String urlMeta = dataServer.getUrlEntry(chpId);
		    if (logger.isDebugEnabled()) {
		    	logger.debug(String.format("Getting metadata from url: %s", urlMeta));
		    }
		    	
		    HttpGet httpGetMeta = new HttpGet(urlMeta);
		    // The metadata is read before the file is looked up or locked, so a failed request
		    // leaves the repository object untouched.
		    HttpResponse clientResponseMeta = httpclient.execute(httpGetMeta);
		    
		    
		    // se status code e' diverso da 200, lancia l'eccezione
		    if (clientResponseMeta.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		    	// Caught by the outermost catch, which logs its message and wraps it in an
		    	// IOException.
		    	throw new CHPHttpException(
		    			user, 
		    			chpId, 
		    			urlMeta, 
		    			clientResponseMeta.getStatusLine().getStatusCode(), 
		    			clientResponseMeta.getStatusLine().getReasonPhrase());
		    }
		    
		    /* legge i metadati e l'oggetto binario dal server REST del CHP */
			HttpEntity entityMeta = null;
			HttpEntity entityImg = null;
		    try {
			    entityMeta = clientResponseMeta.getEntity();

			    // The whole body is buffered because the same bytes feed the meta chain, the
			    // system chain and the dumps.
			    byte[] bytesMeta = IOUtils.toByteArray(entityMeta.getContent());
			    // Rewrites the nbsp entity as a numeric reference, since nbsp is an HTML entity
			    // with no XML declaration and would break the XSLT parse. The
			    // byte-to-String-to-byte round trip uses ISO-8859-1 on both sides, which keeps
			    // every other byte as it is.
			    bytesMeta = new String(bytesMeta, "ISO-8859-1").replaceAll("&nbsp;", "&#160;").getBytes("ISO-8859-1");
			    
			    // output log debug
			    if (logger.isDebugEnabled()) {
			    	logger.debug(String.format("Original text (meta) received from chp id %s (binary): %s ", chpId, new String(bytesMeta)));
			    }

			    // esegue il dump dei metadati se configurato
			    String debugDumpMetadataPath = config.getDebugDumpMetadataPath();
			    // Each of the three dumps builds its path the same way: for example, dump path
			    // "/tmp/d" and loid "42" give "/tmp/d/42_chp.xml". A write failure is only logged
			    // at debug level, and the import continues.
			    if (debugDumpMetadataPath != null) {
			    	StringBuilder dumpFileFullPath = new StringBuilder();
			    	dumpFileFullPath.append(debugDumpMetadataPath);
			    	if (!debugDumpMetadataPath.endsWith("/")) {
			    		dumpFileFullPath.append('/');
			    	}
			    	dumpFileFullPath.append(loid);
			    	dumpFileFullPath.append("_chp.xml");
			    	FileOutputStream fos = null;
			    	try {
			    		fos = new FileOutputStream(new File(dumpFileFullPath.toString()));
			    		IOUtils.write(bytesMeta, fos);
			    	} catch (Throwable t) {
			    		logger.debug(String.format("Unable to dump metadata to path: %s", dumpFileFullPath.toString()));
			    	} finally {
			    		if (fos != null) {
			    			fos.close();
			    		}
			    	}
			    }
			    
			    
			    // prelevo l'oggetto file corrente dalla repository di methode
			    try {

			    	// A missing loid or a wrong object kind surfaces as one of the repository
			    	// exceptions caught below.
			    	EOM.File file = FileHelper.narrow(db.getFileSystemObjectByLoid(loid));
			    		
				    String uuid = file.get_uuid_string();
	
				    
				    
				    // lock
				    try {
					    // A lock already held by this session is accepted as is, but the finally
					    // below still unlocks it.
					    file.lock();
				    } catch (ObjectLockedByMe e) {}
				    // The object is unlocked in the finally below, also when a step fails.
				    try {
	
				    
				    
					    /* prelevo l'immagine */
					    String urlImg = dataServer.getUrlContent(chpId);
						if (logger.isDebugEnabled()) {
					    	logger.debug(String.format("Getting image from url: %s", urlImg));
					    }
					
					    HttpGet httpGetImg = new HttpGet(urlImg);
					    // Same client and credentials as the metadata request. A non-200 here
					    // throws after the lock, and the finally still releases it.
					    HttpResponse clientResponseImg = httpclient.execute(httpGetImg);	    	
	
					    // se status code e' diverso da 200, lancia l'eccezione
					    if (clientResponseImg.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					    	throw new CHPHttpException(
					    			user, 
					    			chpId, 
					    			urlImg, 
					    			clientResponseImg.getStatusLine().getStatusCode(), 
					    			clientResponseImg.getStatusLine().getReasonPhrase());
					    }
				    	
					    entityImg = clientResponseImg.getEntity();
	
					    // scrive l'immagine prelevata dal CHP sull'oggetto file di Methode
					    byte[] bytesImg = IOUtils.toByteArray(entityImg.getContent());
					    EomOutputStream eos = null;
					    try {
						    eos = new EomOutputStream(file);
						    eos.write(bytesImg);
					    } finally {
						    eos.close();
					    }
				    
					    if (logger.isDebugEnabled()) {
					    	logger.debug(String.format("Written content (binary) to object %s", uuid));
					    }
				    
					    // writes metadata to Methode
			            List<String> metaXslts = typeXslts.getMetaXslts();
		            
					    // An empty meta list leaves the file's attributes as they were.
					    if (!metaXslts.isEmpty()) {
			            	ByteArrayOutputStream metaStream = new ByteArrayOutputStream();
			            	FileInputStream[] xsltsFiles = new FileInputStream[metaXslts.size()];

			            	for (int i = 0; i < xsltsFiles.length; i++) {
				            	if (logger.isDebugEnabled()) {
					            	logger.debug("meta xslt (" + i + "): " + context.getRealPath(metaXslts.get(i)));
				            	}
			            		// Each configured path is resolved against the web application's
			            		// real path. The streams are passed in list order and closed after
			            		// the transform.
			            		xsltsFiles[i] = new FileInputStream(context.getRealPath(metaXslts.get(i)));
			            	}

			            	// A new input stream over the same bytes is needed because the system
			            	// chain below reads the metadata again.
			            	XUtils.applyMultipleXslt(new ByteArrayInputStream(bytesMeta), metaStream, xsltsFiles);
			            	IOUtils.closeQuietly(xsltsFiles);
		                
			                // riformatta la stringa in iso-8859-1 lasciando invariata la codifica dei caratteri
			            	byte[] bytesMetaXslt = metaStream.toByteArray();
			                // The transform output is decoded with the platform default charset,
			                // encoded as UTF-8, and then read back as ISO-8859-1, so each UTF-8
			                // byte becomes one character. For example, "é" (two UTF-8 bytes) is
			                // passed as two characters.
			                file.set_attributes(new String(new String(bytesMetaXslt).getBytes("UTF-8"), "iso-8859-1"));
		                
			                if (logger.isDebugEnabled()) {
			                	logger.debug(String.format("Written metadata to object %s", uuid));
			                }

						    // esegue il dump dei metadati se configurato
						    if (debugDumpMetadataPath != null) {
						    	StringBuilder dumpFileFullPath = new StringBuilder();
						    	dumpFileFullPath.append(debugDumpMetadataPath);
						    	if (!debugDumpMetadataPath.endsWith("/")) {
						    		dumpFileFullPath.append('/');
						    	}
						    	dumpFileFullPath.append(loid);
						    	dumpFileFullPath.append("_meta.xml");
						    	FileOutputStream fos = null;
						    	try {
						    		fos = new FileOutputStream(new File(dumpFileFullPath.toString()));
						    		IOUtils.write(bytesMetaXslt, fos);
						    	} catch (Throwable t) {
						    		logger.debug(String.format("Unable to dump metadata to path: %s", dumpFileFullPath.toString()));
		        		    	} finally {
							    	if (fos != null) {
							    		fos.close();
							    	}
						    	}
						    }

					    }
				    
					    // writes system metadata to Methode
			            List<String> systemXslts = typeXslts.getSystemXslts();
		            
			            // An empty system list leaves the system attributes as they were.
			            if (!systemXslts.isEmpty()) {
			            	ByteArrayOutputStream systemStream = new ByteArrayOutputStream();
			            	FileInputStream[] xsltsFiles = new FileInputStream[systemXslts.size()];
	
			            	for (int i = 0; i < xsltsFiles.length; i++) {
			            		logger.debug("system xslt (" + i + "): " + context.getRealPath(systemXslts.get(i)));
			            		xsltsFiles[i] = new FileInputStream(context.getRealPath(systemXslts.get(i)));
			            	}
		            	
			            	Map<String, Object> params = new HashMap<String, Object>();
			            	// The workfolder parameter is passed only for temp imports that have a
			            	// configured folder. Otherwise the map is empty.
			            	if (temp && config.getTemporaryWorkFolder() != null) {
			            		params.put("workfolder", config.getTemporaryWorkFolder());
					    	}
		            	
			            	XUtils.applyMultipleXslt(new ByteArrayInputStream(bytesMeta), systemStream, params, xsltsFiles);
			            	IOUtils.closeQuietly(xsltsFiles);

					    
						    byte[] bytesSystemXslt = systemStream.toByteArray();
						    // Unlike the attributes above, this output is decoded once, with the
						    // platform default charset.
						    file.set_system_attributes(new String(bytesSystemXslt));
					    
						    if (logger.isDebugEnabled()) {
						    	logger.debug(String.format("Written sys attributes to object %s", uuid));
						    }

					    	if (debugDumpMetadataPath != null) {
						    	StringBuilder dumpFileFullPath = new StringBuilder();
						    	dumpFileFullPath.append(debugDumpMetadataPath);
						    	if (!debugDumpMetadataPath.endsWith("/")) {
						    		dumpFileFullPath.append('/');
						    	}
						    	dumpFileFullPath.append(loid);
						    	dumpFileFullPath.append("_system.xml");
						    	FileOutputStream fos = null;
						    	try {
						    		fos = new FileOutputStream(new File(dumpFileFullPath.toString()));
						    		IOUtils.write(bytesSystemXslt, fos);
						    	} catch (Throwable t) {
						    		logger.debug(String.format("Unable to dump metadata to path: %s", dumpFileFullPath.toString()));
		        		    	} finally {
							    	if (fos != null) {
							    		fos.close();
							    	}
						    	}
						    }

			            }
			    
			            // setta il type
			            String objectType = mtype.getObjectType();
		            
					    // A null or empty configured type keeps the file's current type.
					    // ObjectAdmin is resolved from the same session.
					    if (objectType != null && objectType.length() > 0) {
						    ObjectAdmin oa = ObjectAdminHelper.narrow (db.getSession().resolve_initial_references ("ObjectAdmin"));	
						    oa.set_type_name_ex(file, objectType);
					    	if (logger.isInfoEnabled()) {
					    		logger.info(String.format("Object %s: set type %s", uuid, objectType));
					    	}
					    }
					    
				    } finally {
				    	// Unlock comes after the content, attributes and type are all written, or
				    	// after the step that failed.
				    	file.unlock();
				    }
	
				    
				    // azioni nella modalita' non temp
				    if (!temp) {

			    		// esegue le azioni post import sull'oggetto
					    List<Action> postImportActions = mtype.getPostImportActions();
					    // Runs only after the unlock, in the configured order of the actions.
					    for (Action action : postImportActions) {
					    	
					    	StringBuilder sb = new StringBuilder();
					    	
					    	// concatena i parametri
					    	for (Param param : action.getParams()) {
					    		// Parameters are joined as name and value pairs separated by
					    		// spaces, with a trailing space. For example, (a,1) and (b,2) give
					    		// "a 1 b 2 ".
					    		sb.append(param.getName()).append(" ").append(param.getValue()).append(" ");
					    	}
					    	String params = sb.toString();
					    	
					    	// esegue l'azione
					    	boolean result = file.do_action(action.getName(), params);
					    	if (logger.isDebugEnabled()) {
					    		logger.debug(String.format("Executed action: %s with params: %s; return %b", action.getName(), params, result));
					    	}
					    }
					    	
				    }
				    	
					// azioni nella modalita' non temp
					if (!temp) {
						
					    if (logger.isDebugEnabled()) {
					    	logger.debug(String.format("Calling setMethodeUuid on chp server (Methode uuid=%s, CHP id=%s)", uuid, chpId));
					    }
				    	
				    	// This is the last step, so the CHP side learns the uuid only after the
				    	// content, attributes, type and actions have succeeded.
				    	client.setMethodeUuid(uuid, chpId, config.getMethodeInstance(), user, publicationTitle);
					    	
				    }

			    } catch (PermissionDenied e) {
			    	// Each repository exception from the lookup, lock, writes, type change or
			    	// actions is logged and wrapped the same way, which keeps the method's single
			    	// IOException contract.
			    	logger.error("Error", e);
			    	throw new IOException(e);
			    } catch (ObjectNotFound e) {
			    	logger.error("Error", e);
			    	throw new IOException(e);
			    } catch (RepositoryError e) {
			    	logger.error("Error", e);
			    	throw new IOException(e);
				} catch (InvalidURI e) {
					logger.error("Error", e);
					throw new IOException(e);
				} catch (ObjectLocked e) {
					logger.error("Error", e);
					throw new IOException(e);
				} catch (InvalidAttributes e) {
			    	logger.error("Error", e);
			    	throw new IOException(e);
				} catch (ObjectNotLocked e) {
					logger.error("Error", e);
					throw new IOException(e);
				} catch (InvalidType e) {
					logger.error("Error", e);
					throw new IOException(e);
				} catch (ScriptError e) {
					logger.error("Error", e);
					throw new IOException(e);
				}
			    
		    } catch (IllegalStateException e1) {
				// Wrapped like the others so that it does not escape as an unchecked exception.
				logger.error("Error", e1);
				throw new IOException(e1);
		    } finally {
		    	// Either entity is null when the failure came before it was obtained. Consuming
		    	// releases the connection for any entity that was obtained.
		    	if (entityMeta != null) {
		    		EntityUtils.consume(entityMeta);
		    	}
		    	if (entityImg != null) {
		    		EntityUtils.consume(entityImg);
		    	}
		    }
	    
	    } catch (RepositoryError e) {
        	// These catch the failures from the session setup, the user name encryption and the
        	// two HTTP status checks, all outside the inner blocks.
        	logger.error("Error", e);
        	throw new IOException(e);
		} catch (PermissionDenied e) {
        	logger.error("Error", e);
        	throw new IOException(e);
		} catch (InvalidKeyException e) {
        	logger.error("Error", e);
        	throw new IOException(e);
		} catch (NoSuchAlgorithmException e) {
        	logger.error("Error", e);
        	throw new IOException(e);
		} catch (NoSuchPaddingException e) {
        	logger.error("Error", e);
        	throw new IOException(e);
		} catch (IllegalBlockSizeException e) {
        	logger.error("Error", e);
        	throw new IOException(e);
		} catch (BadPaddingException e) {
        	logger.error("Error", e);
        	throw new IOException(e);
		} catch (CHPHttpException e) {
        	logger.error(e.getMessage(), e);
        	throw new IOException(e);
		} finally {
			// Shutting the client down closes its connections, also when an entity was not read.
			httpclient.getConnectionManager().shutdown();
		}
		
	}
	
}
