/*
 * Imports one entry from the configured data server into an existing repository object. The entry
 * text is fetched over HTTP, with the session user's encrypted name as login, and run through up
 * to three XSLT chains chosen for the current team; these give the object's content, attributes
 * and system attributes. A thumbnail is then fetched and stored either in a newly created file
 * under the type's thumbnail path or in a named format of the object, while both objects are
 * locked. Unless the import is temporary, the type's post-import actions run and the object's uuid
 * is sent through the client with the entry id.
 */
package com.evmefen.chp.dad.importer.workers;

import EOM.DuplicatedFormat;
import EOM.DuplicatedName;
import EOM.File;
import EOM.FileHelper;
import EOM.FileSystemAdmin;
import EOM.FileSystemAdminHelper;
import EOM.Format;
import EOM.InvalidAttributes;
import EOM.InvalidForContainer;
import EOM.InvalidType;
import EOM.InvalidURI;
import EOM.ObjectAdmin;
import EOM.ObjectAdminHelper;
import EOM.ObjectInfo;
import EOM.ObjectLocked;
import EOM.ObjectLockedByMe;
import EOM.ObjectNotFound;
import EOM.ObjectNotLocked;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.chp.common.client.CHPClient;
import com.evmefen.chp.common.client.exception.CHPHttpException;
import com.evmefen.chp.dad.common.utils.security.EncryptionManager;
import com.evmefen.chp.dad.config.Action;
import com.evmefen.chp.dad.config.Config;
import com.evmefen.chp.dad.config.Param;
import com.evmefen.chp.dad.config.calback.ServerData;
import com.evmefen.chp.dad.config.types.MethodeType;
import com.evmefen.chp.dad.config.types.MethodeTypeXslt;
import com.evmefen.common.util.StringUtils;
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
import java.util.UUID;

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
 * Holds no per-call state; each import builds and shuts down its own HTTP client, so concurrent
 * calls share only the logger.
 */
public class VideoImporter implements Importer {

	/**
	 * Debug messages below are formatted only after isDebugEnabled, so building them costs nothing
	 * when debug is off.
	 */
	private static Logger logger = Logger.getLogger(VideoImporter.class);

	public VideoImporter() {
	} 

	/**
	 * Failures are logged and thrown on as IOException, so the caller sees that the import failed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void importObject(HttpServletRequest request, HttpServletResponse response, ServletContext context, MethodeType mtype, Config config,
			CHPClient client, EncryptionManager encryptionManager, boolean temp, int objectIndex, String skey, String loid, String chpId,
			String publicationTitle) throws IOException {

		// The session data is found by skey and refreshed into the request's HTTP session before
		// its repository connection is used.
		SessionData sdata = SessionData.getSessionData(skey);
		SessionData.refresh(request.getSession(), sdata);

		EomDb db = sdata.getEomDb();
		// Created before the try so that the outer finally can shut it down on every path,
		// including failures in encryption or config lookup.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try{
			String user = db.getUserName();
			// Only the encrypted name is sent to the data server; the plain name goes into
			// CHPHttpException messages and into setMethodeUuid.
			String encryptedUser = encryptionManager.encrypt(db.getUserName());

			// The XSLT lists depend on the session's current team, so one type may be transformed
			// differently for different teams.
			MethodeTypeXslt typeXslts = mtype.getMethodeTypeXslt(db.getSession().get_current_team());

			ServerData dataServer = config.getDataServer();
			HttpHost targetHost = new HttpHost(dataServer.getHost(), dataServer.getPort(), dataServer.getSchema());

			// The credentials are scoped to the data server's host and port only and carry an
			// empty password.
			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope(targetHost.getHostName(), targetHost.getPort()), 
					new UsernamePasswordCredentials(encryptedUser, ""));

			String url = dataServer.getUrlEntry(chpId);
			if (logger.isDebugEnabled()){
				logger.debug(String.format("Getting data from url: %s", url));
			}
			HttpGet httpGet = new HttpGet(url);

			String urlThumb = dataServer.getUrlThumbnail(chpId);		
			if (logger.isDebugEnabled()){
				logger.debug(String.format("Getting thumbnail from url: %s", urlThumb));
			}
			HttpGet httpGetImg = new HttpGet(urlThumb);
			HttpEntity entity = null;
			HttpEntity entityImg = null;

			try{

				File thumbFile = null;
				try{
					String thumbnailPath = mtype.getThumbnailPath();
					String thumbName = null;
					if (thumbnailPath != null){
						// A random UUID gives each call a different file name under the configured
						// thumbnail folder, ending in ".jpg".
						thumbName = String.format("/%s/%s.jpg", StringUtils.trim(thumbnailPath, '/'), UUID.randomUUID().toString());
						String lockedThumbName = String.format("%s?locked", thumbName);
						FileSystemAdmin fsa = FileSystemAdminHelper.narrow(db.session.resolve_initial_references("FileSystemAdmin"));
						// The file is created with "?locked" in its URI; it is unlocked later by
						// one of the two finally blocks that call thumbFile.unlock().
						thumbFile = FileHelper.narrow(fsa.create_object_with_uri(lockedThumbName));
						ObjectInfo oi = thumbFile.get_object_info();
						// The name handed to the content XSLTs gets the new file's serialised uuid
						// as a query, as in "/folder/name.jpg?uuid=...".
						thumbName = String.format("%s?uuid=%s", thumbName, EomDb.serialiseUuid(oi.pstate.uuid));
					}

					// Only status 200 is accepted; any other, such as 404 or 302, throws
					// CHPHttpException with the reason phrase, which the outer catch wraps in
					// IOException.
					HttpResponse clientResponse = httpclient.execute(httpGet);
					if (clientResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
						throw new CHPHttpException(user, chpId, url, clientResponse.getStatusLine().getStatusCode(), clientResponse.getStatusLine().getReasonPhrase());
					}

					entity = clientResponse.getEntity();
					// The whole entry is buffered because the same bytes feed the content,
					// metadata and system chains.
					byte[] bytes = IOUtils.toByteArray(entity.getContent());	
					// XML parsers have no "&nbsp;" entity, so it is turned into the numeric
					// reference "&#160;" before any XSLT parses the text. ISO-8859-1 keeps every
					// other byte as it is.
					bytes = new String(bytes, "ISO-8859-1").replaceAll("&nbsp;", "&#160;").getBytes("ISO-8859-1");

					if(logger.isDebugEnabled()){
						logger.debug(String.format("Original text received from chp id %s (video): %s ", chpId, new String(bytes)));
					}

					// The target is the existing object given by loid; its uuid string is what
					// setMethodeUuid reports later.
					File file = FileHelper.narrow(db.getFileSystemObjectByLoid(loid));    
					String uuid = file.get_uuid_string();
					try{
						// A lock already held by this session is accepted as it is; other lock
						// errors leave this try and end in the catches below.
						file.lock();
					}catch(ObjectLockedByMe me){}
					// The video object is unlocked in the finally below, also when a step fails.
					try{

						String objectType = mtype.getObjectType();
						// The type is changed only when the config gives a non-empty name; null or
						// "" keeps the object's current type.
						if (objectType != null && objectType.length() > 0){
							ObjectAdmin oa = ObjectAdminHelper.narrow(db.getSession().resolve_initial_references("ObjectAdmin"));
							oa.set_type_name_ex(file, objectType);
							if (logger.isInfoEnabled()) logger.info(String.format("Object %s: set type %s", uuid, objectType));
						}

						EomOutputStream eos = new EomOutputStream(file);

						// CONTENT (text)
						ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
						List<String> contentXslts = typeXslts.getContentXslts();
						// With no content XSLTs the stream stays empty and zero bytes are written
						// to eos, not the raw entry.
						if (!contentXslts.isEmpty()){
							FileInputStream[] xsltsFiles = new FileInputStream[contentXslts.size()];
							Map<String, Object> params = new HashMap<String, Object>();
							if (logger.isDebugEnabled()){
								logger.debug(String.format("EOM Path to thumbnail for object %s: %s", uuid, thumbName));
							}
							// The thumbnail parameter exists only when a thumbnail path is
							// configured; otherwise the stylesheets get no such parameter.
							if(thumbName != null){
								params.put("thumbnail", thumbName);
							}
							for ( int i = 0; i < xsltsFiles.length; ++ i){
								// Stylesheet paths are relative to the web application, resolved
								// with getRealPath and passed in list order.
								xsltsFiles[i] = new FileInputStream(context.getRealPath(contentXslts.get(i)));

								if (logger.isDebugEnabled()){
									logger.debug(String.format("xsltsFiles[%d]: %s", i, context.getRealPath(contentXslts.get(i))));
								}
							}
							XUtils.applyMultipleXslt(new ByteArrayInputStream(bytes), contentStream, params, xsltsFiles);
							IOUtils.closeQuietly(xsltsFiles);
						}

						byte[] content = contentStream.toByteArray();
						eos.write(content);
						// The content stream is closed before any attributes are set on the same
						// object.
						eos.close();

						if (logger.isDebugEnabled()){
							logger.debug(String.format("Written content to object %s", uuid));
						}

						// METADATA
						List<String> metaXslts = typeXslts.getMetaXslts();
						// With an empty list the object's attributes are not touched.
						if (!metaXslts.isEmpty()){
							ByteArrayOutputStream metaStream = new ByteArrayOutputStream();
							FileInputStream[] xsltsFiles = new FileInputStream[metaXslts.size()];
							for ( int i = 0; i < xsltsFiles.length; ++ i){
								xsltsFiles[i] = new FileInputStream(context.getRealPath(metaXslts.get(i)));	

								if (logger.isDebugEnabled()){
									logger.debug(String.format("xsltsFiles[%d]: %s", i, context.getRealPath(metaXslts.get(i))));	
								}
							}

							// Unlike the content and system chains, the metadata chain gets no
							// parameters.
							XUtils.applyMultipleXslt(new ByteArrayInputStream(bytes), metaStream, xsltsFiles);
							IOUtils.closeQuietly(xsltsFiles);

							// The output is decoded with the platform charset, encoded as UTF-8,
							// and those bytes are read as ISO-8859-1, so each UTF-8 byte becomes
							// one char: "é" becomes the two chars "Ã©".
							file.set_attributes(new String(new String(metaStream.toByteArray()).getBytes("UTF-8"), "iso-8859-1"));

							if (logger.isDebugEnabled()){
								logger.debug(String.format("Written metadata to object %s", uuid));	
							}
						}

						// SYSTEM ATTRS
						List<String> systemXslts = typeXslts.getSystemXslts();
						if (!systemXslts.isEmpty()){
							ByteArrayOutputStream systemStream = new ByteArrayOutputStream();
							FileInputStream[] xsltsFiles = new FileInputStream[systemXslts.size()];
							for ( int i = 0; i < xsltsFiles.length; ++ i){
								xsltsFiles[i] = new FileInputStream(context.getRealPath(systemXslts.get(i)));	

								if (logger.isDebugEnabled()){
									logger.debug(String.format("xsltsFiles[%d]: %s", i, context.getRealPath(systemXslts.get(i))));	
								}
							}

							Map<String, Object> params = new HashMap<String, Object>();
							// The workfolder parameter is passed only for temporary imports and
							// only when the config defines a temporary work folder.
							if (temp && (config.getTemporaryWorkFolder() != null)){
								params.put("workfolder", config.getTemporaryWorkFolder());
							}

							XUtils.applyMultipleXslt(new ByteArrayInputStream(bytes), systemStream, params, xsltsFiles);
							IOUtils.closeQuietly(xsltsFiles);

							// System attributes are decoded with the platform charset only,
							// without the UTF-8 step used for metadata.
							file.set_system_attributes(new String(systemStream.toByteArray()));

							if (logger.isDebugEnabled()){
								logger.debug(String.format("Written sys attributes to object %s", uuid));
							}
						}


						HttpResponse clientResponseImg = httpclient.execute(httpGetImg);
						// A failed thumbnail fetch aborts after content and attributes are already
						// written. The video object is then unlocked by the finally below.
						if (clientResponseImg.getStatusLine().getStatusCode() != HttpStatus.SC_OK){	
							throw new CHPHttpException(user, chpId, urlThumb, clientResponseImg.getStatusLine().getStatusCode(), clientResponseImg.getStatusLine().getReasonPhrase());
						}

						entityImg = clientResponseImg.getEntity();
						InputStream sourceStream = entityImg.getContent();
						EomOutputStream eosThumbnail = null;
						// Destination: the new thumbnail file when a thumbnail path is set; else
						// the named format of the video object, created when get_format returns
						// null; with neither, nothing is written and only warnings are logged.
						if (thumbFile != null){
							if (logger.isDebugEnabled()){
								logger.debug(String.format("Locked thumbnail file %s", thumbName));
							}			    			
							eosThumbnail = new EomOutputStream(thumbFile);
							if (logger.isDebugEnabled()){
								logger.debug(String.format("Stream created for file %s", thumbName));
							}
						}else{
							String formatName = mtype.getFormatName();
							if (formatName != null){
								Format format = file.get_format(formatName);
								if (logger.isDebugEnabled()){
									logger.debug(String.format("getFormat %s: %b", formatName, format != null));
								}
								if(format == null){
									if (logger.isDebugEnabled()){
										logger.debug(String.format("create format %s", formatName));
									}
									format = file.create_format(formatName);
									if (logger.isDebugEnabled()){
										logger.debug(String.format("getFormat %s: %b", formatName, format != null));
									}
								}
								if (format != null){
									eosThumbnail = new EomOutputStream(format);
								}
							}else{
								logger.warn("No thumbnail format nor location defined");
							}
						}

						try{
							if (eosThumbnail != null){
								try{
									// The thumbnail stream is closed in the inner finally even
									// when the copy fails, and the error is rethrown.
									writeBuffer(sourceStream, eosThumbnail);
									if (logger.isInfoEnabled()) logger.info(String.format("Content (format or external file) written for thumbnail %s", uuid));
								}catch(Exception e){
									logger.error("Exception writing thumbnail");
									throw e;
								}finally{
									try{
										eosThumbnail.close();
									}catch(Exception e){}
								}
							}
							else{
								logger.warn("Unable to define a format for the video thumbnail");
							}
						}finally{
							try{
								// The response stream is closed whether or not a destination was
								// found, so unread thumbnail bytes are dropped.
								sourceStream.close();
							}catch(Exception e){}
							if (thumbFile != null){
								thumbFile.unlock();
								// unlocked, so the last finally below leaves it alone
								thumbFile = null;
								if (logger.isDebugEnabled()){
									logger.debug(String.format("Unlocked thumbnail file %s", thumbName));
								}	
							}
						}

					}finally{
						// The video object is unlocked after content, attributes and thumbnail
						// are written, or after the step that failed. Post-import actions
						// therefore run on an unlocked object.
						file.unlock();
					}

					// VIDEO POST IMPORT ACTIONS
					if (!temp){
						List<Action> postImportActions = mtype.getPostImportActions();
						for (Action action : postImportActions){
							// Each action's params are joined as name and value separated by
							// spaces, so params a=1 and b=2 give "a 1 b 2 ".
							StringBuilder sb = new StringBuilder();
							for (Param param : action.getParams()){
								sb.append(param.getName()).append(" ").append(param.getValue()).append(" ");
							}
							String params = sb.toString();
							// The boolean result is only logged; a false return neither stops
							// later actions nor the uuid callback.
							boolean result = file.do_action(action.getName(), params);
							if (logger.isDebugEnabled()){
								logger.debug(String.format("Executed action: %s with params: %s; return %b", action.getName(), params, result));
							}
						}
					}

					if (!temp){
						if (logger.isDebugEnabled()){
							logger.debug(String.format("Calling setMethodeUuid on chp server (Methode uuid=%s, CHP id=%s)", uuid, chpId));
						}
						// Runs after the object is fully written and unlocked, and only for
						// non-temporary imports. A failure here reaches the caller as IOException
						// although the object is already changed.
						client.setMethodeUuid(uuid, chpId, config.getMethodeInstance(), user, publicationTitle);
					}

				}catch (PermissionDenied e) {
					// Each repository exception from the steps above is logged and wrapped in
					// IOException, and the finally still releases a thumbnail file left locked.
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
				} catch (InvalidForContainer e) {
					logger.error("Error", e);
					throw new IOException(e);
				} catch (DuplicatedName e) {
					logger.error("Error", e);
					throw new IOException(e);
				} catch (DuplicatedFormat e) {
					logger.error("Error", e);
					throw new IOException(e);
				} finally {
					// A new thumbnail file is still locked here only when a step above failed.
					if (thumbFile != null){
						thumbFile.unlock();
					}
				}			

			} catch (IllegalStateException e) {
				// Covers an IllegalStateException raised while reading a response entity, wrapped
				// like the repository errors.
				logger.error("Error", e);
				throw new IOException(e);
			} finally {
				// Consuming releases what is left of each entity; entityImg stays null when the
				// thumbnail was never requested or did not return 200.
				if (entity != null) {
					EntityUtils.consume(entity);
				}
				if (entityImg != null) {
					EntityUtils.consume(entityImg);
				}
			}    						

		} catch (RepositoryError e) {
			// Errors from encryption, repository lookups and the blocks above end here; each is
			// logged and wrapped in IOException, while CHPHttpException is logged with its own
			// message.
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
		} catch (CHPHttpException e){
			logger.error(e.getMessage(), e);
			throw new IOException(e);
		} catch (IOException e){
			// already logged, or a failed request
			throw e;
		} catch (Exception e){
			// Any other Exception, including runtime ones, is wrapped as well, so callers only
			// ever see IOException from this method.
			logger.error("Error", e);
			throw new IOException(e);
		} finally {
			// Shutting the client down closes its connections, also when an entity was not read.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Copies 1024 bytes at a time until read returns -1; an empty input writes nothing. Neither
	 * stream is closed here, the caller's finally blocks do that.
	 */
	private static void writeBuffer( InputStream is, OutputStream os) throws  IOException {
		byte[] buf = new byte[1024];
		int numRead;
		while ((numRead = is.read(buf)) != -1){
			os.write(buf, 0, numRead);
		}
	}

	/**
	 * Prints the class's canonical name and takes no part in an import.
	 */
	public static void main(String[] args) {	  
		System.out.println(VideoImporter.class.getCanonicalName());
	}

}
