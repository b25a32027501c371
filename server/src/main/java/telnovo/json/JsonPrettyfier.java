package telnovo.json;

public class JsonPrettyfier {

	public static String prettify(Jsonnable json) {

		if (json == null)
			return "{ }";

		String[] ss = json.toJson()
				.replaceAll("\\{", "{\n")
				.replaceAll("\\}", "\n}")
				.replaceAll("\\,", "\n,")
				.split("\n");

		String result = "";
		String prefix = "";
		String delim = "";

		for (String s : ss) {

			if (s.startsWith("}") && prefix.length() > 2)
				prefix = prefix.substring(0, prefix.length() - 3);

			result += (delim + prefix + s);

			if (s.endsWith("{"))
				prefix += "   ";

			delim = "\n"; // para primeira linha nao teremos quebra
		}

		return result;

	}
}
