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
 * 
 * Imports a story from the CHP data server into a Methode object
 * 
 *
 */
public class StoryImporter implements Importer {
	private static Logger logger = Logger.getLogger(StoryImporter.class);
	
	/**
	 * Suppresses warnings for the deprecated DefaultHttpClient API used below.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void importObject(HttpServletRequest request,HttpServletResponse response, ServletContext context, MethodeType mtype, Config config, CHPClient client, 
		EncryptionManager encryptionManager, boolean temp, int objectIndex, String skey, 
			String loid, String chpId, String publicationTitle) throws IOException {

		// The session is looked up by skey and refreshed before use, so the EOM connection belongs
		// to the caller's session.
		SessionData sdata = SessionData.getSessionData (skey); 
		SessionData.refresh (request.getSession(), sdata);
		EomDb db = sdata.getEomDb();
		DefaultHttpClient httpclient = new DefaultHttpClient();

		try {
			String user = db.getUserName();
			// The data server authenticates with the encrypted user name and an empty password. An
			// encryption failure is caught below, and no request is made.
			String userEnc = encryptionManager.encrypt(db.getUserName());
			
			// XSLT chains are chosen per current team of the session, so the same MethodeType can
			// transform differently for different teams.
			MethodeTypeXslt typeXslts = mtype.getMethodeTypeXslt(db.getSession().get_current_team());
			
			ServerData dataServer = config.getDataServer();
			HttpHost targetHost = new HttpHost(dataServer.getHost(), 
						dataServer.getPort(), dataServer.getSchema());
			// set credentials provider
			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope(targetHost.getHostName(), targetHost.getPort()),
							new UsernamePasswordCredentials(userEnc, ""));
			
			// build url
			String urlToQuery = dataServer.getUrlEntry(chpId);
			if (logger.isDebugEnabled()) logger.debug(String.format("Getting data from url: %s", urlToQuery));
			HttpGet httpGet = new HttpGet(urlToQuery);
			
			// retrieve content from remote server
			HttpResponse clientResponse = httpclient.execute(httpGet);
			// Any status other than 200 aborts the import before the object is touched. It
			// surfaces as CHPHttpException, which is logged and thrown on at the end of this method.
			if (clientResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new CHPHttpException(user, chpId,urlToQuery, clientResponse.getStatusLine().getStatusCode(),  
						clientResponse.getStatusLine().getReasonPhrase());
			}
			HttpEntity entity = null;
			try {
				entity = clientResponse.getEntity();
				// receive content from body of response
				byte[] responseAsBytes = IOUtils.toByteArray(entity.getContent());
				
				// replace the &nbsp; entity with its numeric reference; ISO-8859-1 keeps every other
				// byte as it is
				responseAsBytes = new String(responseAsBytes, "ISO-8859-1").replaceAll("&nbsp;", "&#160;").getBytes("ISO-8859-1");
				
				if (logger.isDebugEnabled()) logger.debug(String.format("Original text received: %s", new String(responseAsBytes)));
				
				ByteArrayOutputStream contentOutputStream = new ByteArrayOutputStream();
				
				// apply content xslt to response, if any
				List<String> contentXslt = typeXslts.getContentXslts();
				if (!contentXslt.isEmpty()) {
					FileInputStream[] xsltsContent = new FileInputStream[contentXslt.size()];
					for (int i = 0; i < xsltsContent.length; i++) {
						String xslt = contentXslt.get(i);
						if (logger.isDebugEnabled()) logger.debug(String.format("Applying content XSLT: %s", xslt));
						xsltsContent[i] = new FileInputStream(context.getRealPath(xslt));
					}
					XUtils.applyMultipleXslt(new ByteArrayInputStream(responseAsBytes), contentOutputStream, xsltsContent);
					IOUtils.closeQuietly(xsltsContent);
				} else {
					// When no content XSLT is configured, the story is written as received.
					contentOutputStream.write(responseAsBytes);
				}
				byte[] content = contentOutputStream.toByteArray(); 
				
				if (logger.isDebugEnabled()) logger.debug(String.format("Feed CHP id: %s (story) content: %s", chpId, new String(content)));
				
				// trying to save data in eom servers
				try {
					File fileO = FileHelper.narrow(db.getFileSystemObjectByLoid(loid));
					String uuid = fileO.get_uuid_string();
					// trying to lock file in order to make action on it
					try {
						// A lock already held by this user counts as success, so a repeated import
						// of the same object still proceeds. A lock held by someone else raises
						// ObjectLocked, which is logged and thrown on below, and nothing is written.
						fileO.lock();
					} catch (ObjectLockedByMe e) {
						// no action needed
					} 
					// The object is unlocked in the finally below, also when a step fails.
					try {
						// write data into object
						EomOutputStream eomOutputStream = new EomOutputStream(fileO);
						try {
							eomOutputStream.write(content);
						} finally {
							eomOutputStream.close();
						}
						if (logger.isDebugEnabled()) logger.debug(String.format("Written content to object %s", uuid));
										
						// meta handling
						List<String> metaXslt = typeXslts.getMetaXslts();
						if (!metaXslt.isEmpty()) {
							// apply metas xslt if any
							ByteArrayOutputStream metaOutputStream = new ByteArrayOutputStream();
						
							FileInputStream[] xsltsMeta = new FileInputStream[metaXslt.size()];
							for (int i = 0; i < xsltsMeta.length; i++) {
								String xslt = metaXslt.get(i);
								if (logger.isDebugEnabled()) logger.debug(String.format("Applying metadata XSLT: %s", xslt));
								xsltsMeta[i] = new FileInputStream(context.getRealPath(xslt));
							}
							// Metadata and system XSLTs read the raw response, not the content-XSLT
							// output, so each chain sees the same input.
							XUtils.applyMultipleXslt(new ByteArrayInputStream(responseAsBytes), metaOutputStream, xsltsMeta);
							IOUtils.closeQuietly(xsltsMeta);
							// The bytes come out as UTF-8 and are then read back as ISO-8859-1, so
							// each UTF-8 byte becomes one char. For example, "é" (two bytes, C3 A9) is
							// passed as the two chars "Ã©".
							fileO.set_attributes(new String(new String(metaOutputStream.toByteArray()).getBytes("UTF-8"), "iso-8859-1"));
							if (logger.isDebugEnabled()) logger.debug(String.format("Written metadata to object %s", uuid));
						}
						
						// system xslt handling
						List<String> systemXslt = typeXslts.getSystemXslts();
						if (!systemXslt.isEmpty()) {
							ByteArrayOutputStream systemOutputStream = new ByteArrayOutputStream();
							FileInputStream[] xsltsSys = new FileInputStream[systemXslt.size()];
						
							for (int i = 0; i < xsltsSys.length; i++) {
								String xslt = systemXslt.get(i);
								if (logger.isDebugEnabled()) logger.debug(String.format("Applying system XSLT: %s", xslt));
								xsltsSys[i] = new FileInputStream(context.getRealPath(xslt));
							}
							Map<String,Object> params = new HashMap<>();
							// The work folder parameter reaches the system XSLTs only on temporary
							// imports, and only when one is configured. Otherwise params stays empty.
							if (temp && config.getTemporaryWorkFolder()!=null) {
								params.put("workfolder", config.getTemporaryWorkFolder());
							}
							XUtils.applyMultipleXslt(new ByteArrayInputStream(responseAsBytes), systemOutputStream, params, xsltsSys);
							IOUtils.closeQuietly(xsltsSys);
							String systemAttrs = new String(systemOutputStream.toByteArray());
						
							fileO.set_system_attributes(systemAttrs);
							if (logger.isDebugEnabled()) logger.debug(String.format("Written sys attributes to object %s: %s", uuid, systemAttrs));
						}
					
						// handle object type update
						String objectType =  mtype.getObjectType();
						if (objectType!=null && objectType.length()>0) {
							ObjectAdmin objectAdmin = ObjectAdminHelper.narrow(db.getSession().resolve_initial_references("ObjectAdmin"));
							objectAdmin.set_type_name_ex(fileO, objectType);
							if (logger.isInfoEnabled()) logger.info(String.format("Object %s: set type %s", uuid, objectType));
						}

					} finally {
						// unlock object
						fileO.unlock();
					}

					// Temporary imports stop here. They run no post-import actions and never
					// register the Methode uuid with CHP.
					if (!temp) {
						// execute post import actions on file if any
						List<Action> postImportActions = mtype.getPostImportActions();
						for (Action action: postImportActions) {
							StringBuilder sb = new StringBuilder();
							for (Param param: action.getParams()) {
								// Params are flattened as "name value " pairs, for example "a 1 b
								// 2 " with a trailing space.
								sb.append(param.getName()).append(" ").append(param.getValue()).append(" ");
							}
							String params = sb.toString();
							boolean ret = fileO.do_action(action.getName(), params);
							if (logger.isDebugEnabled()) logger.debug(String.format("Executed action: %s with params: %s; return %b", 
									action.getName(), params, ret));
						}
					}
					if (!temp) {
						if (logger.isDebugEnabled()) logger.debug(String.format("Calling setMethodeUuid on chp server (Methode uuid=%s, CHP id=%s)",uuid, chpId));
						// The uuid is sent to CHP only after the object is written, typed and
						// unlocked, so CHP is not told about a half-written object.
						client.setMethodeUuid(uuid, chpId, config.getMethodeInstance(), user, publicationTitle);
					}
				} catch (PermissionDenied e) {
					// Repository errors are logged and thrown on as IOException, so the caller sees
					// the import failed. Any step that had not yet run, including the CHP
					// registration, is skipped.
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
			} catch (IllegalStateException e) {
				logger.error("Error", e);
				throw new IOException(e);
			} finally {
				// Consuming the entity releases the HTTP connection. entity stays null when the
				// status check fails, because that throw happens before the entity is read.
				if (entity != null) EntityUtils.consume(entity);
			}

		} catch (RepositoryError e) {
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
			// Shutting the client down closes its connection, also when the entity was not read.
			httpclient.getConnectionManager().shutdown();
		}
	}
}
