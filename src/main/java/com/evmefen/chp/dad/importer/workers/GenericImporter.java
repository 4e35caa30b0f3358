/*
 * An Importer whose importObject has an empty body. It reads none of its arguments, touches
 * neither the repository nor the network, and returns normally.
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

import org.apache.log4j.Logger;

public class GenericImporter implements Importer {

	private static Logger logger = Logger.getLogger(GenericImporter.class);
 	
	/**
	 * Never throws, so a caller always sees success for objects it imports this way.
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
	}
	
}
