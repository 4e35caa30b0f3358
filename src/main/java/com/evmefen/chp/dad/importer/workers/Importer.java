/*
 * Contract for import workers: one call imports a single object from source id chpId into the
 * repository object loid, using the session key, the type and global configuration and the CHP
 * client. It reports failure as IOException.
 */
package com.evmefen.chp.dad.importer.workers;

import com.evmefen.chp.common.client.CHPClient;
import com.evmefen.chp.dad.common.utils.security.EncryptionManager;
import com.evmefen.chp.dad.config.Config;
import com.evmefen.chp.dad.config.types.MethodeType;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Importer {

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
			String publicationTitle) throws IOException; 
	
}
