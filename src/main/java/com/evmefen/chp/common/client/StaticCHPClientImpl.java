/*
 * Holds static counterparts of the callback post, plus two GET helpers that fetch XML from a CMIS
 * server and parse it into a DOM Document. setMethodeUuidStatic has two forms. One takes server,
 * key, iteration count and template as arguments. The other reads them from ConfigWrapper and
 * EncryptionManagerWrapper and logs to a caller-supplied Logger. getLegalWarnings and invoke
 * follow one sequence: encrypt the user for the credentials, send a GET, require status 200, then
 * parse with external entities off; they return null after logging on any failure. Each method
 * builds its own DefaultHttpClient, so no client is shared between calls.
 */
package com.evmefen.chp.common.client;

import com.evmefen.chp.dad.common.utils.security.EncryptionManager;
import com.evmefen.chp.dad.common.utils.security.EncryptionManagerWrapper;
import com.evmefen.chp.dad.config.Config;
import com.evmefen.chp.dad.config.ConfigWrapper;
import com.evmefen.chp.dad.config.calback.ServerData;
import com.evmefen.common.util.DateUtils;
import com.evmefen.common.util.XUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Silences deprecation warnings for the HttpClient classes used here, DefaultHttpClient among
 * them.
 */
@SuppressWarnings("deprecation")
public class StaticCHPClientImpl {

	/**
	 * Used by every method except the second setMethodeUuidStatic, whose Logger parameter shadows
	 * this field.
	 */
	private final static Logger logger = Logger
			.getLogger(StaticCHPClientImpl.class);

	/**
	 * Same callback as the instance method, with server, key and template passed in; a fresh
	 * EncryptionManager is built per call from the key bytes and iteration count. The values are
	 * escaped as XML text and the body is sent in UTF-8.
	 */
	public static boolean setMethodeUuidStatic(String methodeId,
			String chpId, String methodeInstance, String user,
			String publicationTitle, String host, int port, String schema, String path, String secretKey, int iterations, String template)
			throws ClientProtocolException, IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {

		if (logger.isDebugEnabled()) {
			logger.debug(String.format(
					"setMethodeUuid %s for object with chpId %s by user %s on instance %s",
					methodeId, chpId, user, methodeInstance));
		}

		// Same substitution as CHPClientImpl.setMethodeUuid. The ATOM_DATE placeholder receives
		// the time of this call.
		String message = template
				.replace("%%%CHP_ID%%%", StringEscapeUtils.escapeXml(chpId))
				.replace("%%%METHODE_ID%%%", StringEscapeUtils.escapeXml(methodeId))
				.replace("%%%METHODE_INSTANCE%%%", StringEscapeUtils.escapeXml(methodeInstance))
				.replace("%%%METODE_USER%%%", StringEscapeUtils.escapeXml(user))
				.replace("%%%PUBLICATION_TITLE%%%", StringEscapeUtils.escapeXml(publicationTitle))
				.replace("%%%ATOM_DATE%%%",
						DateUtils.formatDateTimeAsAtomFormat(new Date()));
		
		HttpHost targetHost = new HttpHost(host, port, schema);

		DefaultHttpClient httpclient = new DefaultHttpClient();
		
		// Key bytes come from the platform default charset, so a non-ASCII secretKey can yield
		// different bytes, and so a different encrypted user, on different JVMs.
		EncryptionManager encryptionManager = new EncryptionManager();
		encryptionManager.setKeyValue(secretKey.getBytes());
		encryptionManager.setIterations(iterations);

		httpclient.getCredentialsProvider().setCredentials(
				new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new UsernamePasswordCredentials(encryptionManager
						.encrypt(user), ""));

		BasicHttpContext localContext = new BasicHttpContext();

		HttpPost httpPost = new HttpPost(String.format("%s://%s:%d%s", schema, host, port, path));
		httpPost.setEntity(new StringEntity(message, "UTF-8"));

		HttpResponse response = httpclient.execute(targetHost, httpPost,
				localContext);
		// The status line is read already; shutting the client down closes its connection.
		httpclient.getConnectionManager().shutdown();

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("setMethodeUuid result: %s",
					response.getStatusLine().getStatusCode()));
		}

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Same flow as the overload above, but the template, callback server and EncryptionManager
	 * come from the static wrappers, looked up on each call.
	 */
	public static boolean setMethodeUuidStatic(String methodeId,
			String chpId, String methodeInstance, String user,
			String publicationTitle, Logger logger) throws ClientProtocolException,
			IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {

		if (logger.isDebugEnabled()) {
			logger.debug(String.format(
					"setMethodeUuid %s for object with chpId %s by user %s on instance %s",
					methodeId, chpId, user, methodeInstance));
		}
		
		Config config = ConfigWrapper.getConfig();

		String message = config.getTemplate()
				.replace("%%%CHP_ID%%%", StringEscapeUtils.escapeXml(chpId))
				.replace("%%%METHODE_ID%%%", StringEscapeUtils.escapeXml(methodeId))
				.replace("%%%METHODE_INSTANCE%%%", StringEscapeUtils.escapeXml(methodeInstance))
				.replace("%%%METODE_USER%%%", StringEscapeUtils.escapeXml(user))
				.replace("%%%PUBLICATION_TITLE%%%", StringEscapeUtils.escapeXml(publicationTitle))
				.replace("%%%ATOM_DATE%%%",
						DateUtils.formatDateTimeAsAtomFormat(new Date()));

		ServerData callbackServer = config.getCallbackServer();

		HttpHost targetHost = new HttpHost(callbackServer.getHost(),
				callbackServer.getPort(), callbackServer.getSchema());

		DefaultHttpClient httpclient = new DefaultHttpClient();
		
		EncryptionManager encryptionManager = EncryptionManagerWrapper.getEncryptionManager();

		httpclient.getCredentialsProvider().setCredentials(
				new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new UsernamePasswordCredentials(encryptionManager
						.encrypt(user), ""));

		BasicHttpContext localContext = new BasicHttpContext();

		// The configured callback URL is used as given, whereas the first overload builds an
		// absolute URL from its parts.
		HttpPost httpPost = new HttpPost(callbackServer.getUrl());
		httpPost.setEntity(new StringEntity(message, "UTF-8"));

		HttpResponse response = httpclient.execute(targetHost, httpPost,
				localContext);
		// The status line is read already; shutting the client down closes its connection.
		httpclient.getConnectionManager().shutdown();

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("setMethodeUuid result: %s",
					response.getStatusLine().getStatusCode()));
		}

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Looks up the Notice rows (message and type) whose asset id equals chpId and returns the
	 * parsed response. It returns null on any failure, including a non-200 status.
	 */
	public static Document getLegalWarnings(String host, int port, String schema, String chpId, String user, String secretKey, int iterations) {
		
		DefaultHttpClient httpclient = new DefaultHttpClient();

		// Every exception in this block, whether from encoding, encryption, transport or parsing,
		// is logged by the outer catch and ends in null. Example: chpId a'b is sent as a%27%27b,
		// and a null chpId is sent as the text null.
		try {
			
			// quotes are doubled for the CMIS literal, then the id is URL-encoded
			String path = "/CMIS/atom/OpenTextCHP/query?q=SELECT%20ot__MESSAGE%2Cot__TYPE%20FROM%20Notice%20WHERE%20ot__ASSET_ID%20%3D%20'" + URLEncoder.encode(String.valueOf(chpId).replace("'", "''"), "UTF-8") + "'";
	
			HttpHost targetHost = new HttpHost(host, port, schema);

			EncryptionManager encryptionManager = new EncryptionManager();
			encryptionManager.setKeyValue(secretKey.getBytes());
			encryptionManager.setIterations(iterations);

			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope(host, port),
					new UsernamePasswordCredentials(encryptionManager.encrypt(user), ""));

			BasicHttpContext localContext = new BasicHttpContext();

			HttpGet httpGet = new HttpGet(String.format("%s://%s:%d%s", schema, host, port, path));
			// Logged at error level, so the request URI appears even when debug logging is off.
			logger.error(httpGet.getURI());
			
			HttpResponse response = httpclient.execute(targetHost, httpGet, localContext);

			if (logger.isDebugEnabled()) {
				logger.debug(String.format("invoke method GET: %s://%s:%d%s returns %s", schema, host, port, path, response.getStatusLine()));
			}
			
			// The IOException has no message and is caught below, so the caller only sees null;
			// the status line is in the log.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.error(String.format("Http request returns %s", response.getStatusLine()));
				throw new IOException();
			}
			
			HttpEntity entity = response.getEntity();
	
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	
			Document document = null;
	
			try {
	
				// Set on the factory before newDocumentBuilder, because the settings apply only to
				// builders created afterwards. Together with the next two lines, the reply's
				// entity declarations neither load external content nor get expanded.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				// Parsing reads the entity stream directly. The connection is then closed by the
				// shutdown in the finally block, not by consuming the entity.
				document = db.parse(entity.getContent());
				
				logger.debug("*");
				logger.debug("*");
				logger.debug("*");
				// domToString is evaluated on every call, even when debug logging is off, because
				// it is built as the argument.
				logger.debug(XUtils.domToString(document));
				logger.debug("*");
				logger.debug("*");
				logger.debug("*");
				
				return document;
	
			} catch (SAXException e) {
				logger.error("Error parsing the retrived data", e);
				// Rethrown to the outer catch, which logs the error a second time and returns
				// null.
				throw e;
			} catch (ParserConfigurationException e) {
				throw e;
			}
			
		} catch (Exception e) {
			logger.error("Exception obtaining legal warnings", e);
		} finally {
			// closes the connection also when the answer was not read
			httpclient.getConnectionManager().shutdown();
		}
		
		// Reached only after an exception; a successful parse returns inside the inner try.
		return null;
	}
	
	/**
	 * Generic form of getLegalWarnings that sends a GET to any path and returns the parsed XML, or
	 * null on failure. Failures are logged with the same message as getLegalWarnings.
	 */
	public static Document invoke(String host, int port, String schema, String path, String user, String secretKey, int iterations) {
		
		DefaultHttpClient httpclient = new DefaultHttpClient();

		try {
			
			HttpHost targetHost = new HttpHost(host, port, schema);

			EncryptionManager encryptionManager = new EncryptionManager();
			encryptionManager.setKeyValue(secretKey.getBytes());
			encryptionManager.setIterations(iterations);

			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope(host, port),
					new UsernamePasswordCredentials(encryptionManager.encrypt(user), ""));

			BasicHttpContext localContext = new BasicHttpContext();

			// path is inserted as given, so any query in it must already be URL-encoded and must
			// start with a slash.
			HttpGet httpGet = new HttpGet(String.format("%s://%s:%d%s", schema, host, port, path));
			logger.error(httpGet.getURI());
			
			HttpResponse response = httpclient.execute(targetHost, httpGet, localContext);

			if (logger.isDebugEnabled()) {
				logger.debug(String.format("invoke method GET: %s://%s:%d%s returns %s", schema, host, port, path, response.getStatusLine()));
			}
			
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.error(String.format("Http request returns %s", response.getStatusLine()));
				throw new IOException();
			}
			
			HttpEntity entity = response.getEntity();
	
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	
			Document document = null;
	
			try {
	
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				document = db.parse(entity.getContent());
				
				logger.debug("*");
				logger.debug("*");
				logger.debug("*");
				logger.debug(XUtils.domToString(document));
				logger.debug("*");
				logger.debug("*");
				logger.debug("*");
				
				return document;
	
			} catch (SAXException e) {
				logger.error("Error parsing the retrived data", e);
				throw e;
			} catch (ParserConfigurationException e) {
				throw e;
			}
			
		} catch (Exception e) {
			logger.error("Exception obtaining legal warnings", e);
		} finally {
			// closes the connection also when the answer was not read
			httpclient.getConnectionManager().shutdown();
		}
		
		return null;
	}
	
}
