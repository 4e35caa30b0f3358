/*
 * Implements CHPClient with Apache HttpClient. getResource proxies a resource from the configured
 * data server into a servlet response, and setMethodeUuid fills the configured XML template and
 * posts it to the callback server. Both take their servers from the injected Config. Both log in
 * with an empty password and a user name made by encrypting the caller's user with the
 * EncryptionManager, scoped to the target host and port. config and encryptionManager are the
 * state the two calls share, and both must be set before either call. Each call builds its own
 * DefaultHttpClient, so no client is pooled between requests.
 */
package com.evmefen.chp.common.client;

import com.evmefen.chp.dad.common.utils.security.EncryptionManager;
import com.evmefen.chp.dad.config.Config;
import com.evmefen.chp.dad.config.calback.ServerData;
import com.evmefen.common.util.DateUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.Header;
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
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class CHPClientImpl implements CHPClient {

	private final static Logger logger = Logger
			.getLogger(CHPClientImpl.class);

	private String baseUrl;
	/**
	 * Supplies the data server, the callback server and the message template. It is read on every
	 * call, so a replacement takes effect on the next request.
	 */
	private Config config;
	/**
	 * Encrypts the caller's user into the credential user name sent to both servers.
	 */
	private EncryptionManager encryptionManager;

	@Context
	private ServletContext servletContext;

	@Override
	public String getBaseUrl() {
		return this.baseUrl;
	}

	@Override
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public Config getConfig() {
		return config;
	}

	@Override
	public void setConfig(Config config) {
		this.config = config;
	}

	@Override
	public EncryptionManager getEncryptionManager() {
		return encryptionManager;
	}

	@Override
	public void setEncryptionManager(EncryptionManager encryptionManager) {
		this.encryptionManager = encryptionManager;
	}

	@Override
	@PostConstruct
	public void init() {
	}

	/**
	 * Needs config and encryptionManager set. A non-200 answer becomes an IOException before any
	 * content type, length or byte is set on httpServletResponse.
	 */
	@Override
	public void getResource(String url, String user, HttpServletResponse httpServletResponse)
			throws ClientProtocolException, IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {

		BufferedOutputStream output = new BufferedOutputStream(
				httpServletResponse.getOutputStream());

		DefaultHttpClient httpclient = new DefaultHttpClient();

		ServerData cmisServer = config.getDataServer();

		HttpHost targetHost = new HttpHost(cmisServer.getHost(),
				cmisServer.getPort(), cmisServer.getSchema());

		String resourceUrl;
		// The configured server URL is a path prefix joined with exactly one slash: prefix /cmis
		// with /doc/1 or with doc/1 both give /cmis/doc/1.
		if (url.startsWith("/")) {
			resourceUrl = String.format("%s%s", cmisServer.getUrl(), url);
		} else {
			resourceUrl = String.format("%s/%s", cmisServer.getUrl(), url);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Resource url: %s", resourceUrl));
		}

		HttpGet httpGet = new HttpGet(resourceUrl);

		// Encryption runs here, so a key or cipher failure throws before any request is sent.
		httpclient.getCredentialsProvider().setCredentials(
				new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new UsernamePasswordCredentials(encryptionManager
						.encrypt(user), ""));

		BasicHttpContext localContext = new BasicHttpContext();

		// targetHost supplies scheme, host and port, while resourceUrl supplies only the path.
		// localContext carries per-request execution state such as authentication.
		HttpResponse response = httpclient.execute(targetHost, httpGet,
				localContext);

		try {

			// A status other than 200 is an error of the data server, not a stream to pass on.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException(String.format("Http request returns %s", response.getStatusLine()));
			}

			HttpEntity entity = response.getEntity();

			// The type is fixed to video/mp4 whatever the server sends. getContentLength gives -1
			// when the length is unknown, and the int cast cuts any length above 2147483647.
			httpServletResponse.setContentType("video/mp4");
			httpServletResponse.setContentLength((int) entity.getContentLength());

			InputStream inputStream = new BufferedInputStream(entity.getContent());

			byte[] buffer = new byte[4096];

			// Headers are walked only for debug logging; none is copied to the servlet response.
			Header[] headers = response.getAllHeaders();
			if (logger.isDebugEnabled()) {
				logger.debug("CMIS Headers:");
			}
			for (Header header : headers) {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("%s: %s", header.getName(),
							header.getValue()));
				}
			}

			int read = 0;
			// read blocks until at least one byte is available, so the loop ends only at end of
			// stream, where read returns -1.
			while ((read = inputStream.read(buffer)) > 0) {
				output.write(buffer, 0, read);
			}
			output.flush();

			// Reads the entity to its end so the connection can be released in the finally block.
			EntityUtils.consume(entity);

		} finally {
			// Runs even when streaming fails, so the connection is returned on every path after
			// execute, and this request's client is shut down.
			httpGet.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Standalone check that sends one GET to a fixed host and prints the status line. It uses
	 * neither config nor the EncryptionManager.
	 */
	public static void main(String[] args) throws ClientProtocolException,
			IOException {

		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpGet httpGet = new HttpGet("http://www.vendor.example");

		HttpResponse response = httpclient.execute(httpGet);
		try {
			System.out.println(response.getStatusLine());
			HttpEntity entity = response.getEntity();
			EntityUtils.consume(entity);
		} finally {
			httpGet.releaseConnection();
		}

	}

	/**
	 * Needs config and encryptionManager set. A rejected callback is reported as false, and
	 * exceptions come only from encryption or transport.
	 */
	@Override
	public boolean setMethodeUuid(String methodeId, String chpId,
			String methodeInstance, String user, String publicationTitle)
			throws ClientProtocolException, IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {

		if (logger.isDebugEnabled()) {
			logger.debug(String.format(
					"setMethodeUuid %s for object with chpId %s by user %s on instance %s",
					methodeId, chpId, user, methodeInstance));
		}

		// Placeholders are replaced literally, not as patterns, by the values escaped as XML text; a
		// null value here throws NullPointerException. The user placeholder is spelled METODE, so
		// templates must use that spelling.
		String message = config.getTemplate()
				.replace("%%%CHP_ID%%%", StringEscapeUtils.escapeXml(chpId))
				.replace("%%%METHODE_ID%%%", StringEscapeUtils.escapeXml(methodeId))
				.replace("%%%METHODE_INSTANCE%%%", StringEscapeUtils.escapeXml(methodeInstance))
				.replace("%%%METODE_USER%%%", StringEscapeUtils.escapeXml(user))
				.replace("%%%PUBLICATION_TITLE%%%", StringEscapeUtils.escapeXml(publicationTitle))
				.replace("%%%ATOM_DATE%%%",
						DateUtils.formatDateTimeAsAtomFormat(new Date()));

		// callbackServer.getUrl() becomes the request path, while host, port and scheme come from
		// targetHost.
		ServerData callbackServer = config.getCallbackServer();

		HttpHost targetHost = new HttpHost(callbackServer.getHost(),
				callbackServer.getPort(), callbackServer.getSchema());

		DefaultHttpClient httpclient = new DefaultHttpClient();

		// Uses the same credentials as getResource: the encrypted user name and an empty password,
		// scoped here to the callback host and port.
		httpclient.getCredentialsProvider().setCredentials(
				new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new UsernamePasswordCredentials(encryptionManager
						.encrypt(user), ""));

		BasicHttpContext localContext = new BasicHttpContext();

		HttpPost httpPost = new HttpPost(callbackServer.getUrl());
		// The body is sent in UTF-8, the encoding the template declares.
		httpPost.setEntity(new StringEntity(message, "UTF-8"));

		HttpResponse response = httpclient.execute(targetHost, httpPost,
				localContext);
		// The status line is read already; shutting the client down closes its connection.
		httpclient.getConnectionManager().shutdown();

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("setMethodeUuid result: %s",
					response.getStatusLine().getStatusCode()));
		}

		// Any status other than 200, including other 2xx codes, counts as failure.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			return true;
		} else {
			return false;
		}

	}

}
