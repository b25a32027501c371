/*
 * Turns maps, lists, arrays, entries, tuples, dates and scalars into JSON text, plus properties
 * and tab-delimited text for maps. toJson picks a writer by the value's type and recurses through
 * nested containers; printJson mirrors it but streams to a PrintWriter and falls back to toJson
 * for leaf values. Json's serialization methods call into here, and its NULL sentinel is written
 * as JSON null.
 */
package telnovo.json;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

import telnovo.util.Datetime;
import telnovo.util.FileUtil;

@SuppressWarnings("deprecation")
public class JsonCodec {

	public static String mapToProperties(Map<?, ?> value) {
		String result = "";
		String delim = "";
		for (Map.Entry<?, ?> entry : value.entrySet()) {
			Object v = entry.getValue();

			if (v instanceof Date) {
				v = Datetime.toStr_YYYY_MM_DD_HH_MM_SS((Date) v);
			}

			String s = "" + v;
			if (s.contains("\n")) {
				s = "base64:" + FileUtil.toBase64(s.getBytes());
			}

			result += delim + entry.getKey().toString() + "=" + s;
			delim = "\n";
		}
		return result;
	}

	/**
	 * Keys are written as their toString between quotes without escaping, so they must not contain
	 * quotes or backslashes.
	 */
	public static String mapToJson(Map<?, ?> value) {
		String result = "{";
		String delim = "";
		for (Map.Entry<?, ?> entry : value.entrySet()) {
			result += delim + "\"" + entry.getKey().toString() + "\":" + toJson(entry.getValue());
			delim = ",";
		}
		return result + "}";
	}

	/**
	 * Each column is looked up in lower case, so map keys must be lower case to be found; a
	 * missing column gives an empty field.
	 */
	public static String mapToTabDelimited(Map<?, ?> value, String[] colunas) {
		String result = "";
		String delim = "";
		for (String c : colunas) {
			Object v = value.get(c.toLowerCase());
			String s = toTabDelimited(v);
			result += delim + s;
			delim = "\t";
		}
		return result;
	}

	public static void main(String[] args) {
		String s = "Alo Cambio\nAlô\t\txxx\t";
		System.out.println(s);
		System.out.println(toTabDelimited(s));
	}

	/**
	 * Strings are quoted after tabs become →, carriage returns a space and line feeds ¶, so a
	 * value never splits a row or column: a, tab, b, newline, c becomes a→b¶c in quotes. replace
	 * swaps every occurrence, so each branch runs at most once.
	 */
	public static String toTabDelimited(Object v) {
		if (v == null)
			return "";
		if (v instanceof String) {
			String s = v.toString();

			while (true) {
				if (s.contains("\t"))
					s = s.replace('\t', '→');
				else if (s.contains("\r"))
					s = s.replace('\r', ' ');
				else if (s.contains("\n"))
					s = s.replace('\n', '¶');
				else
					break;
			}
			return "\"" + s + "\"";
		} else {
			// If the JSON text contains T00:00:00.000, everything from there on is replaced by a
			// closing quote, keeping only the date part of a midnight timestamp.
			String s = toJson(v);
			if (s.indexOf("T00:00:00.000") != -1)
				s = s.substring(0, s.indexOf("T00:00:00.000")) + "\"";
			return s;
		}
	}

	public static void printMapJson(PrintWriter writer, Map<?, ?> value) {
		writer.print("{");
		String delim = "";
		for (Map.Entry<?, ?> entry : value.entrySet()) {
			writer.print(delim + "\"" + entry.getKey().toString() + "\":");
			printJson(writer, entry.getValue());
			delim = ",";
		}
		writer.print("}");
	}

	public static String entryToJson(Map.Entry<?, ?> entry) {

		String result = "{\"" + entry.getKey().toString() + "\":" + toJson(entry.getValue()) + "}";
		return result;

	}

	private static void printEntryJson(PrintWriter writer, Map.Entry<?, ?> entry) {
		writer.print("{\"" + entry.getKey().toString() + "\":");
		printJson(writer, entry.getValue());
		writer.print("}");
	}

	public static String tupleToJson(Tuple<?, ?> tuple) {
		String result = "{\"" + tuple.getKey().toString() + "\":" + toJson(tuple.getValue()) + "}";
		return result;
	}

	private static void printTupleJson(PrintWriter writer, Tuple<?, ?> tuple) {
		writer.print("{\"" + tuple.getKey().toString() + "\":");
		printJson(writer, tuple.getValue());
		writer.print("}");
	}

	private static String iterableToJson(Iterable<?> it) {
		String result = "[";
		String delim = "";
		for (Object o : it) {
			result += delim + toJson(o);
			delim = ",";
		}
		return result + "]";
	}

	private static void printIterableJson(PrintWriter writer, Iterable<?> it) {
		writer.print("[");
		String delim = "";
		for (Object o : it) {
			writer.print(delim);
			printJson(writer, o);
			delim = ",";
		}
		writer.print("]");
	}

	private static void printArrayJson(PrintWriter writer, Object[] array) {
		writer.print("[");
		String delim = "";
		for (Object o : array) {
			writer.print(delim);
			printJson(writer, o);
			delim = ",";
		}
		writer.print("]");
	}

	public static String arrayToJson(Object[] array) {
		String result = "[";
		String delim = "";
		for (Object o : array) {
			result += delim + toJson(o);
			delim = ",";
		}
		return result + "]";
	}

	/**
	 * A null list gives an empty array.
	 */
	public static String listToJson(List list) {
		String result = "[";
		if (list != null) {
			String delim = "";
			for (Object o : list) {
				result += delim + toJson(o);
				delim = ",";
			}
		}
		return result + "]";
	}

	private static String dateToJson(Date d) {
		if (d == null)
			return "null";
		String result = TypesHelper.toString(d);
		return "\"" + result + "\"";
	}

	/**
	 * The sentinel test uses equals, so any string with the text of Json.NULL is written as null;
	 * escaping is done by json-simple's JSONObject.escape.
	 */
	public static String stringToJson(String s) {

		if (s == null || s.equals(Json.NULL))
			return "null";
		String result = JSONObject.escape(s);

		return "\"" + result + "\"";
	}

	/**
	 * Order matters: Jsonnable is tested before Map so a Json uses its own toJson, and Object[]
	 * before Iterable.
	 */
	public static String toJson(Object o) {
		if (o == null || o == Json.NULL)
			return "null";
		else if (o instanceof Jsonnable) {
			return ((Jsonnable) o).toJson();
		} else if (o instanceof Map<?, ?>) {
			return mapToJson((Map) o);
		} else if (o instanceof Map.Entry<?, ?>) {
			return entryToJson((Map.Entry) o);
		} else if (o instanceof Tuple<?, ?>) {
			return tupleToJson((Tuple) o);
		} else if (o instanceof Object[]) {
			return arrayToJson((Object[]) o);
		} else if (o instanceof Iterable<?>) {
			return iterableToJson((Iterable) o);
		} else if (o instanceof Date) {
			return dateToJson((Date) o);
		} else if (o instanceof Boolean) {
			return o.toString();
		} else if (o instanceof Number) {
			// A number equal to its int value prints as an integer: 3.0 gives 3, 2.5 gives 2.5. A
			// long such as 3000000000 has intValue -1294967296, so it prints in double form as
			// 3.0E9.
			int i = ((Number) o).intValue();
			double d = ((Number) o).doubleValue();
			if (i == d)
				return "" + i;
			else
				return "" + d;
		} else if (o.getClass().isArray()) {
			// Primitive arrays use Arrays.toString, a bracketed comma-separated list; any other
			// array type throws RuntimeException.
			if (o instanceof int[])
				return Arrays.toString((int[]) o);
			else if (o instanceof double[])
				return Arrays.toString((double[]) o);
			else if (o instanceof boolean[])
				return Arrays.toString((boolean[]) o);
			else if (o instanceof float[])
				return Arrays.toString((float[]) o);
			else if (o instanceof long[])
				return Arrays.toString((long[]) o);
			else if (o instanceof char[])
				return Arrays.toString((char[]) o);
			else if (o instanceof byte[])
				return Arrays.toString((byte[]) o);
			else
				throw new RuntimeException("Array not implemented: " + o.getClass().getName());

		} else {
			// Anything else is written as the escaped, quoted text of its toString.
			String result = stringToJson(o.toString());
			return result;
		}
	}

	/**
	 * Streams containers piece by piece and hands leaf values to toJson.
	 */
	private static void printJson(PrintWriter writer, Object o) {
		if (o == null || o == Json.NULL)
			writer.print("null");
		else if (o instanceof Jsonnable) {
			((Jsonnable) o).printJson(writer);
		} else if (o instanceof Map<?, ?>) {
			printMapJson(writer, (Map) o);
		} else if (o instanceof Map.Entry<?, ?>) {
			printEntryJson(writer, (Map.Entry) o);
		} else if (o instanceof Tuple<?, ?>) {
			printTupleJson(writer, (Tuple) o);
		} else if (o instanceof Object[]) {
			printArrayJson(writer, (Object[]) o);
		} else if (o instanceof Iterable<?>) {
			printIterableJson(writer, (Iterable) o);
		} else
			writer.print(toJson(o));
	}

}
