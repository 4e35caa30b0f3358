/*
 * Declares a client with two remote calls, configured through bean properties for the base URL,
 * Config and EncryptionManager. One call streams a resource from a data server into a servlet
 * response. The other posts a callback that records a methode id for an object.
 */
package com.evmefen.chp.common.client;

import com.evmefen.chp.dad.common.utils.security.EncryptionManager;
import com.evmefen.chp.dad.config.Config;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.annotation.PostConstruct;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.ClientProtocolException;

public interface CHPClient {
		
	public abstract String getBaseUrl();

	public abstract void setBaseUrl(String baseUrl);

	public abstract Config getConfig();

	public abstract void setConfig(Config config);

	public abstract EncryptionManager getEncryptionManager();

	public abstract void setEncryptionManager(
			EncryptionManager encryptionManager);

	@PostConstruct
	public abstract void init();

	/**
	 * Returns nothing, because the resource body is written into the given response. In
	 * CHPClientImpl, the crypto exceptions in the throws clause come from encrypting the user name
	 * for the credentials.
	 */
	public abstract void getResource(String resourceUrl, String user, HttpServletResponse httpServletResponse) throws ClientProtocolException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException;

	/**
	 * In CHPClientImpl, returns true only when the callback server answers with status 200.
	 */
	public abstract boolean setMethodeUuid(String methodeId, String chpId, String methodeInstance,
			String user, String publicationTitle)
			throws ClientProtocolException, IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException;

}
