package telnovo.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telnovo.util.Str;

public class JSONWraper {
	private final JSONObject jsonObject;

	public JSONWraper(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public JSONWraper(String s) throws JSONException {
		jsonObject = new JSONObject(s);
	}

	/**
	 * In these getters, a missing key or a failed conversion returns a default ("", 0, an empty
	 * array or null) and does not throw.
	 */
	public String getString(String s) {
		try {
			return jsonObject.getString(s);
		} catch (JSONException e) {
			return "";
		}
	}

	public double getDouble(String s) {
		try {
			return jsonObject.getDouble(s);
		} catch (JSONException e) {
			return 0;
		}
	}

	public boolean getBoolean(String s) {
		try {
			return jsonObject.getBoolean(s);
		} catch (JSONException e) {
			// Not a JSON boolean nor "true"/"false"; the text value is checked below.
		}
		String result = getString(s);
		// A present value is true when it is a JSON true, the text true, or one of S, s, Y, y, T,
		// t or 1. A missing key reads as "" and gives false.
		return result.isEmpty() ? false : "S s Y y T t 1 ".contains(result + " ");
	}

	public int getInt(String s) {
		try {
			return jsonObject.getInt(s);
		} catch (JSONException e) {
			// When the library getter throws, the text value is parsed with Str.strToInt.
			String result = getString(s);
			return Str.strToInt(result);
		}
	}

	public long getLong(String s) {
		try {
			return jsonObject.getLong(s);
		} catch (JSONException e) {
			String result = getString(s);
			return Str.strToLong(result);
		}
	}

	public boolean isNull(String s) {
		return jsonObject.isNull(s);
	}

	@Override
	public String toString() {
		return jsonObject.toString();
	}

	public JSONArray getJSONArray(String s) {
		try {
			return jsonObject.getJSONArray(s);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	public JSONWraper getJSONWrapper(String s) {
		try {
			JSONObject result = jsonObject.getJSONObject(s);
			if (result == null)
				return null;
			else
				return new JSONWraper(result);
		} catch (Exception e) {
			return null;

		}
	}

	public String pretty() {
		try {
			// Indents by 3 spaces. On failure it prints the stack trace and returns "erro".
			return jsonObject.toString(3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "erro";
	}

}
