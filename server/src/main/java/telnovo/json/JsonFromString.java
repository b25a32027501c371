/*
 * Parses a flat JSON object line by line, storing every value as a String through set. The field s
 * holds the unparsed rest and is consumed by atributos and valor in turn; each attribute line must
 * start with a quoted key, and anything else throws RuntimeException.
 */
package telnovo.json;

public class JsonFromString extends Json {
	String s;

	public static void main(String[] args) {
		String s = "{\n\t\"xxx\":\"100\"\n, \n\"yyy\":\t\n\"fulano de tal\"\n}";
		Json x = new JsonFromString(s);
		System.out.println(x);
	}

	public JsonFromString(String str) {
		s = str;
		s = s.trim();
		if (s.startsWith("{") && s.endsWith("}")) {
			s = s.substring(1, s.length() - 1).trim();
			atributos();
		}
	}

	private void atributos() {
		final String REGEX = "^\"(\\w+\\S*?)\".*";
		s = s.trim();
		while (!s.isEmpty()) {
			String ss = s.substring(0, s.indexOf("\n") == -1 ? s.length() : s.indexOf("\n"));
			if (ss.matches(REGEX)) {
				String key = s.substring(1, s.indexOf("\"", 1));
				s = s.substring(s.indexOf(":") + 1).trim();
				String value = valor();

				set(key, value);

			} else
				throw new RuntimeException("Invalid json: " + s);
		}
	}

	/**
	 * A quoted value ends at the next quote, with no escape handling; a value starting with a
	 * digit runs to the next comma, or takes all remaining text when none is left.
	 */
	private String valor() {
		String ss = s.substring(0, s.indexOf("\n") == -1 ? s.length() : s.indexOf("\n"));

		if (ss.matches("^\".*?\".*")) {
			String value = s.substring(1, s.indexOf("\"", 1));
			s = s.substring(s.indexOf("\"", 1) + 1).trim();
			if (s.startsWith(","))
				s = s.substring(1).trim();
			return value;
		} else if (ss.matches("^\\d+.*")) {
			String value = s;
			if (value.indexOf(',') != -1) {
				value = value.substring(0, value.indexOf(',')).trim();
				s = s.substring(s.indexOf(',') + 1).trim();
			} else {
				// last value: the rest has been consumed
				s = "";
			}
			return value;
		} else
			throw new RuntimeException("Invalid json: " + s);

	}
}
