package com.evmefen.common.util;

import java.util.UUID;

/**
 * A thin wrapper over the random UUID generator of the JDK. Each call yields a new 36-character
 * string.
 */
public class UUidUtils {
	
	/**
	 * 
	 * @return Returns a random uuid
	 */
	public static String generateUUid() {
		// using java api
		return UUID.randomUUID().toString();		
	}

}
