package com.evmefen.common.util;

import java.util.UUID;
import java.util.regex.Pattern;

public class StringUtils {
	
	/**
	 * <p>Remove all occurence of passed character at the start and the end of the string</p>
	 *  
	 * <p>Example of use: <br />
	 * String toBeTrimmed = <b>.</b>ciao ciao<b>..</b>;
	 * String trimmedString = StringUtils.trim(toBeTrimmed, '.');</p>
	 * <p>trimmedString will be <b>ciao ciao</b></p>
	 * 
	 * @param inputString The string to be trimmed
	 * @param character The character to be removed
	 * @return The trimmed inputString or the null value
	 */
	public static String trim(String inputString, char character) {
		if (inputString != null) {
			// The pattern strips a run of the character at the start and a run at the end, leaving
			// inner ones. With 'c', "ccccci  dfdsccaoccccc" becomes "i  dfdsccao". Null input is
			// returned as null.
			inputString = inputString.replaceAll(
					String.format("(^%1$s*)|(%1$s*$)", Pattern.quote(String.valueOf(character))), ""); //$NON-NLS-1$
		}
		return inputString;
	}
	
	/**
	 * Generate and inject a uuid into the passed string pattern
	 * @param pattern The pattern passed to the new generated string (<b>Example: Ciao %s world</b>)
	 * @return The passed pattern with the %s parameter replaced by the uuid random value (<b>Example: Ciao acf5284c-a90a-4886-8339-3fd0414aaf5a world</b>)
	 */
	public static String generateRandomStringFromUUID(String pattern) {

		String uuid = UUID.randomUUID().toString();
		
		// The pattern is a format string. Its first %s receives the 36-character UUID text.
		return String.format(pattern, uuid);
	}
	
	/**
	 * Demo entry point that prints the trim example above.
	 */
	public static void main(String[] args) {
		System.out.println(StringUtils.trim("ccccci  dfdsccaoccccc", 'c'));
	}

}
