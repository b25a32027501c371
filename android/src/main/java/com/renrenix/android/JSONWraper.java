/*
 * Wraps an org.json object so that typed reads do not throw. A missing or mistyped key yields a
 * default instead of a JSONException: an empty string, 0, false, an empty array or null. Only the
 * String constructor can throw, when the text does not parse.
 */
package com.renrenix.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWraper {

    private final JSONObject jsonObject;

    public JSONWraper(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONWraper(String json) throws JSONException {
        this.jsonObject = new JSONObject(json);
    }

    public String getString(String key) {
        try {
            return jsonObject.getString(key);
        } catch (JSONException ex) {
            return "";
        }
    }

    public double getDouble(String key) {
        try {
            return jsonObject.getDouble(key);
        } catch (JSONException ex) {
            return 0;
        }
    }

    /**
     * Real Boolean values are returned as they are. Anything else is read as text and accepted
     * when it is one of the single-character tokens in the list. The check appends a space, so "1"
     * matches "1 " and gives true, while "0" or "true" give false. The empty check is needed
     * because a lone " " would match.
     */
    public boolean getBoolean(String key) {
        Object value = jsonObject.opt(key);
        if (value instanceof Boolean) return (Boolean) value;
        String str = getString(key);
        if (str.isEmpty()) return false;
        return ("S s Y y T t 1 ".contains(str + " "));
    }

    public int getInt(String key) {
        try {
            return jsonObject.getInt(key);
        } catch (JSONException ex) {
            return 0;
        }
    }

    public boolean isNull(String key) {
        return jsonObject.isNull(key);
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }

    public JSONArray getJSONArray(String key) {
        try {
            return jsonObject.getJSONArray(key);
        } catch(JSONException ex) {
            return new JSONArray();
        }
    }

    public JSONWraper getJSONWrapper(String key) {
        try {
            JSONObject aux = jsonObject.getJSONObject(key);
            return aux == null ? null : new JSONWraper(aux);
        } catch(Exception ex) {
            return null;
        }
    }

    public String pretty() {
        try {
            return jsonObject.toString(3);
        } catch (JSONException e) {
            e.printStackTrace();
            return "erro";
        }
    }
}
