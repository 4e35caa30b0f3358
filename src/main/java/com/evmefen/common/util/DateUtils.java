package com.evmefen.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * Formats the date as an RFC 3339 date-time, as the dates of an Atom entry are written.
	 */
	public static String formatDateTimeAsAtomFormat(Date date) {
		// A new format on each call, because SimpleDateFormat is not thread-safe; XXX writes the
		// offset as +01:00, or Z for UTC.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(date);
	}

}
