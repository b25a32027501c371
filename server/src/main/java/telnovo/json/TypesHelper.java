package telnovo.json;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

import telnovo.util.Datetime;
import telnovo.util.Str;

/**
 * Converts the values read from JSON or from the database (numbers of any class, strings) to Java types.
 */
public class TypesHelper {

	public static Integer toInteger(Object o) {
		Long l = toLong(o);
		return l == null ? null : l.intValue();
	}

	public static Long toLong(Object o) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		if (o instanceof String)
			try {
				return Long.valueOf(((String) o).trim());
			} catch (NumberFormatException e) {
				// not a plain integer: parsed below as a decimal number
			}
		Double d = toDouble(o);
		return d == null ? null : d.longValue();
	}

	public static Double toDouble(Object o) {
		if (o == null || o == Json.NULL)
			return null;
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof Boolean)
			return ((Boolean) o) ? 1d : 0d;
		String s = o.toString().trim();
		if (s.isEmpty())
			return null;
		return Str.strToDouble(s);
	}

	/**
	 * Null is false.
	 */
	public static Boolean toBoolean(Object o) {
		if (o == null || o == Json.NULL)
			return false;
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof Number)
			return ((Number) o).doubleValue() != 0;
		String s = o.toString().trim();
		return !s.isEmpty() && "YySsTt1".indexOf(s.charAt(0)) >= 0;
	}

	public static Date toDate(Object o) {
		if (o == null || o == Json.NULL)
			return null;
		if (o instanceof Date)
			return (Date) o;
		if (o.toString().trim().length() > 19) // ISO 8601 with milliseconds and offset, as web services send
			try {
				return Date.from(OffsetDateTime.parse(o.toString().trim()).toInstant());
			} catch (DateTimeParseException e) {
				// milliseconds without offset, as databases return: read up to the seconds
				if (!o.toString().trim().matches("\\d{4}-\\d\\d-\\d\\d[ T]\\d\\d:\\d\\d:\\d\\d\\.\\d+"))
					throw e;
				return Datetime.toDate_YYYY_MM_DD_HH_MM_SS(o.toString().trim().substring(0, 19).replace('T', ' '));
			}
		return Datetime.toDate_YYYY_MM_DD_HH_MM_SS(o.toString().trim().replace('T', ' '));
	}

	public static String toString(Date d) {
		return Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d);
	}
}
