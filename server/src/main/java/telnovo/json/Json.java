/*
 * Keeps a JSON-like record as an insertion-ordered map that remembers which keys a real change
 * reached through set, and converts it to and from JSON and properties text. Nulls are stored as
 * the NULL sentinel so a key can hold an explicit null, and get turns the sentinel back into null.
 * Typed getters go through TreeMapHelper, output goes through JsonCodec, and parsing reads Gson
 * JsonReader tokens into nested Json objects and lists. Keys starting with an underscore hold
 * transient objects keyed by class name and are ignored by isChanged.
 */
package telnovo.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telnovo.util.FileUtil;
import telnovo.util.Str;

public class Json<T extends Json> extends LinkedHashMap<String, Object> implements Jsonnable {
	private static final String END_ARRAY = "***&&&END_ARRAY";

	private static final String END_OBJECT = "***&&&END_OBJECT";

	public T find(List<T> list, String key, Object value) {
		if (value == null)
			return null;
		for (T t : list) {
			if (value.equals(t.get(key)))
				return t;
		}
		return null;
	}

	/**
	 * Keys changed through set with registerAsChanged true; remove, hide and clearChanged take
	 * keys out, while put, setAll and putAll never add any.
	 */
	private Set<String> changedColumns = new HashSet<>();

	public Json() {
		super();
	}

	@Override
	public synchronized Object put(String key, Object value) {
		// A null is kept as the NULL sentinel so the key stays in the map.
		Object result = super.put(key, value == null ? NULL : value);
		return result;
	}

	/**
	 * The copy is filled with putAll rather than set, so it starts with no changed columns; a
	 * missing or non-Map value gives null.
	 */
	public Json getSubJson(String key) {
		Object x = get(key);
		if (x != null && x instanceof Map) {
			Json result = new Json<>();
			result.putAll((Map) x);
			return result;
		}
		return null;
	}

	public T setIfNotNull(String key, Object value) {
		if (value != null) {
			set(key, value);
		}
		return (T) this;
	}

	public T set(String key, Object value) {
		return set(key, value, true);
	}

	public T setNull(String key) {
		return set(key, null);
	}

	/**
	 * Booleans are stored as the text S or N, not as Boolean values.
	 */
	public T set(String key, boolean value) {
		return set(key, value ? "S" : "N", true);
	}

	public T set0IsNull(String key, int value) {
		if (value == 0) {
			return set(key, null);
		}
		return (T) set(key, (Integer) value);
	}

	public T set0IsNull(String key, double value) {
		if (value == 0) {
			return set(key, null);
		}
		return (T) set(key, (Double) value);
	}

	public T setEmptyIsNull(String key, Object value) {
		if (value == null)
			return setNull(key);
		return setEmptyIsNull(key, value.toString(), -1);
	}

	public T setEmptyIsNull(String key, String value, int maxLen) {

		if (value == null || value.trim().isEmpty())
			return set(key, null);
		else
			return set(key, Str.left(value, maxLen));
	}

	public T setTrimmedString(String key, String value) {
		return set(key, value != null ? value.trim() : value);
	}

	/**
	 * The key is an underscore plus the class name, so one value is held per class.
	 */
	public T setTransient(Object value) {
		if (value != null) {
			set("_" + value.getClass().getName(), value, true);
		}
		return (T) this;
	}

	public T setTransient(Class c, Object value) {
		if (value != null)
			set("_" + c.getName(), value, true);
		else
			remove("_" + c.getName());
		return (T) this;
	}

	public <X> X getTransient(Class<?> c) {
		return (X) get("_" + c.getName());
	}

	public Object removeTransient(Class c) {
		Object result = getTransient(c);
		remove("_" + c.getName());
		return result;
	}

	/*
	 * Esconde todos os fields, menos os indicados
	 */
	public T hideFieldsOutOf(String... fields) {
		if (fields == null || fields.length == 0)
			return (T) this;
		// Looping over a copied key array lets hide remove entries without a
		// ConcurrentModificationException; names match case-insensitively.
		for (Object key : keySet().toArray()) {
			boolean exists = false;
			for (String f : fields) {
				if (f.equalsIgnoreCase(key.toString())) {
					exists = true;
					break;
				}
			}
			if (!exists)
				hide(key.toString());
		}

		return (T) this;
	}

	public T hideFields(String... fields) {
		if (fields == null || fields.length == 0)
			return (T) this;
		for (Object key : keySet().toArray()) {
			for (String f : fields) {
				if (f.equalsIgnoreCase(key.toString())) {
					hide(key.toString());
					break;
				}
			}
		}

		return (T) this;
	}

	public T hide(String key) {
		remove(key);
		changedColumns.remove(key);
		return (T) this;
	}

	/**
	 * Stores only a real change, comparing numbers by value: old Integer 5 and new Double 5.0 give
	 * 5.0 == 5.0, so nothing is stored and the key is not marked. A String against a Number is
	 * compared after Str.strToDouble on the text. Since get returns null for both missing and NULL
	 * keys, setting null on a missing key stops at the identity check and adds no key.
	 */
	public T set(String key, Object value, boolean registerAsChanged) {
		Object oldValue = get(key);
		if (value == oldValue) {
			return (T) this;
		}

		boolean igual;
		if (value == null) {
			if (oldValue == null)
				igual = true;
			else
				igual = false;
		} else
			igual = value.equals(oldValue);

		if (value instanceof Number && oldValue instanceof Number && !igual)
			igual = ((Number) value).doubleValue() == ((Number) oldValue).doubleValue();

		if (value instanceof String && oldValue instanceof Number && !igual)
			igual = Str.strToDouble((String) value) == ((Number) oldValue).doubleValue();

		if (value instanceof Number && oldValue instanceof String && !igual)
			if (Str.strToDouble((String) oldValue) != ((Number) value).doubleValue())
				igual = false;
			else
				igual = true;

		if (!igual) {
			if (value == null) {
				put(key, NULL);
			} else {
				put(key, value);
			}
			if (registerAsChanged) {
				changedColumns.add(key);
			}
		}

		return (T) this;
	}

	/**
	 * Overloads Map.remove(Object) for String arguments so removal also drops the change mark.
	 */
	public T remove(String key) {
		super.remove(key);
		changedColumns.remove(key);
		return (T) this;
	}

	public T clearChanged() {
		changedColumns.clear();
		return (T) this;
	}

	/**
	 * True only for changed keys not starting with an underscore, so transient entries alone never
	 * count as a change.
	 */
	public boolean isChanged() {
		if (changedColumns.isEmpty())
			return false;
		for (String s : changedColumns) {
			if (!s.startsWith("_")) {
				return true;
			}
		}
		return false;
	}

	public Set<String> getChangedColumns() {
		return changedColumns;
	}

	public T setAll(Map<?, ?> map) {
		if (map != null) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				put(entry.getKey().toString(), entry.getValue());
			}
		}
		return (T) this;
	}

	/**
	 * Writes each entry whose key isNull reports as null or whose current value is not equal, and
	 * returns true if any was written. Equality is plain equals, so Integer 5 against Double 5.0
	 * counts as different; like setAll it uses put and marks nothing changed.
	 */
	public boolean setAllIfDifferent(Map<?, ?> map) {
		boolean result = false;
		if (map != null) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				if (isNull(entry.getKey().toString())) {
					put(entry.getKey().toString(), entry.getValue());
					result = true;
				} else {
					Object v = get(entry.getKey().toString());

					if (!v.equals(entry.getValue())) {
						put(entry.getKey().toString(), entry.getValue());
						result = true;
					}

				}

			}
		}
		return result;
	}

	/*
	 * Apenas coloca se a chave não tiver valor. Retorna indicador de mudança
	 */
	public boolean setAllIfAbsent(Map<?, ?> map) {
		boolean result = false;
		if (map != null) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				// Se o valor nao tem valor, continua
				if (entry.getValue() != null)
					// Se putIfAbsent colocou, result eh true
					if (putIfAbsent2(entry.getKey().toString(), entry.getValue()))
						result = true;
			}
		}
		return result;
	}

	/**
	 * Null or empty-text values are skipped, and an existing key is overwritten only when its
	 * getString text is empty; writing goes through set.
	 */
	public boolean putIfAbsent2(String key, Object value) {
		if (value == null || value.toString().isEmpty())
			return false;
		if (containsKey(key)) {
			if (!getString(key).isEmpty())
				return false;
		}
		set(key, value);
		return true;
	}

	public T add(String key, String id) {
		String[] array = (String[]) get(key);
		if (array == null)
			array = new String[] { id };
		else {
			array = Arrays.copyOf(array, array.length + 1);
			array[array.length - 1] = id;
		}
		put(key, array);
		return (T) this;
	}

	/**
	 * Hides the sentinel, so a key set to null has containsKey true yet get returns null.
	 */
	public Object get(Object key) {
		Object result = super.get(key);
		if (result == NULL)
			result = null;
		return result;
	}

	public Object getObject(String... key) {
		return TreeMapHelper.getObject(this, key);
	}

	public boolean getBoolean(String... key) {
		return TreeMapHelper.getBoolean(this, key);
	}

	public boolean getBooleanWithDefault(boolean def, String... key) {
		if (isNull(key))
			return def;
		return getBoolean(key);
	}

	public Date getDate(String... key) {
		Date result = TreeMapHelper.getDate(this, key);
		return result;
	}

	public long asLong(String... key) {
		Long result = getLong(key);
		if (result == null)
			return 0;
		return result;
	}

	public double asDouble(String... key) {
		Double result = getDouble(key);
		if (result == null)
			return 0;
		return result;
	}

	public Long getLong(String... key) {
		return TreeMapHelper.getLong(this, key);
	}

	public Double getDouble(String... key) {
		return TreeMapHelper.getDouble(this, key);
	}

	public Integer getInteger(String... key) {
		return TreeMapHelper.getInteger(this, key);
	}

	public int getInt(String... key) {
		Integer result = getInteger(key);
		if (result == null)
			return 0;
		else
			return result;
	}

	/**
	 * Drops a trailing .0: 12.0 gives 12, 12.5 stays 12.5, and a missing value gives the empty
	 * string.
	 */
	public String getNumberString(String... key) {
		Double x = getDouble(key);
		if (x == null)
			return "";
		String result = x.toString();
		if (result.endsWith(".0"))
			result = result.substring(0, result.indexOf('.'));
		return result;

	}

	public boolean isNull(String... key) {
		Object o = getObject(key);
		return o == null || o == NULL;
	}

	public String getString(String... key) {
		return TreeMapHelper.getString(this, key);
	}

	public String getTrimmedString(String... key) {
		String result = TreeMapHelper.getString(this, key).trim();
		return result;
	}

	public Integer getCount(String... key) {
		return TreeMapHelper.getCount(this, key);
	}

	public void addToMap(String mapKey, String objKey, Object obj) {
		Object map = get(mapKey);
		if (map == null) {
			map = new LinkedHashMap<String, Object>();
			put(mapKey, map);
		}
		if (map instanceof HashMap<?, ?>) {
			((HashMap) map).put(objKey, obj);
		}
	}

	@Override
	public String toJson() {
		return JsonCodec.mapToJson(this);
	}

	public String toTabDelimited(String... colunas) {
		return JsonCodec.mapToTabDelimited(this, colunas);
	}

	@Override
	public void printJson(PrintWriter writer) {
		JsonCodec.printMapJson(writer, this);
	}

	public String toProperties() {
		return JsonCodec.mapToProperties(this);
	}

	/**
	 * Reads key=value lines as written by JsonCodec.mapToProperties: the key ends at the first
	 * equals sign, lines without one or starting with one are skipped, and a base64: prefix marks
	 * a value holding newlines that is decoded back. Every value is stored as a String through
	 * set.
	 */
	public T fromProperties(String s) {
		String[] ss = s.split("\n");
		for (String x : ss) {
			int i = x.indexOf("=");
			if (i > 0) {
				String key = x.substring(0, i);
				String value = x.substring(i + 1);
				if (value.startsWith("base64:")) {
					value = new String(FileUtil.fromBase64(value.substring("base64:".length())));
				}
				set(key, value);
			}
		}
		return (T) this;
	}

	/**
	 * Expects a top-level object; an IOException is printed and the entries read so far are kept,
	 * while non-object input makes beginObject throw IllegalStateException.
	 */
	public T fromJson(String jsonString) {
		try {
			InputStreamReader in = new InputStreamReader(FileUtil.getInputStreamFromString(jsonString));
			JsonReader jr = new JsonReader(in);
			jr.beginObject();
			return (T) fromJson(jr);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return (T) this;
	}

	/**
	 * Compared by identity here; JsonCodec writes it, and any string with the same text, as JSON
	 * null.
	 */
	public static final Object NULL = "_NULL_";

	private T fromJson(JsonReader jr) throws IOException {
		while (jr.hasNext()) {
			String key = jr.nextName();
			Object o = fromJsonObject(jr);
			set(key, o);
		}
		jr.endObject();
		return (T) this;
	}

	/**
	 * Gson's JsonReader throws IllegalStateException when the next token is of another kind, so
	 * each element is tried as object, string, boolean, null and array in turn. Numbers are
	 * accepted by nextString and so end up as strings.
	 */
	private List<Object> fromJsonArray(JsonReader jr) throws IOException {
		List<Object> result = new ArrayList<Object>();
		while (jr.hasNext()) {
			try {
				jr.beginObject();
				Json j = new Json();
				j.fromJson(jr);
				result.add(j);
				continue;
			} catch (IllegalStateException e) {
			}
			try {
				String s = jr.nextString();
				result.add(s);
				continue;
			} catch (IllegalStateException e) {
			}
			try {
				boolean b = jr.nextBoolean();
				result.add(b);
				continue;
			} catch (IllegalStateException e) {
			}
			try {
				jr.nextNull();
				result.add(null);
				continue;
			} catch (IllegalStateException e) {
			}
			try {
				jr.beginArray();
				List<Object> oo = fromJsonArray(jr);
				result.add(oo);
				continue;
			} catch (IllegalStateException e) {
			}

		}
		jr.endArray();
		return result;
	}

	private Object fromJsonObject(JsonReader jr) throws IOException {
		try {
			String s = jr.nextString();
			return s;
		} catch (IllegalStateException e) {
		}
		try {
			boolean b = jr.nextBoolean();
			return b;
		} catch (IllegalStateException e) {
		}

		try {
			jr.nextNull();
			return null;
		} catch (IllegalStateException e) {
		}

		try {
			jr.beginObject();
			Json j = new Json();
			j.fromJson(jr);
			return j;
		} catch (IllegalStateException e) {
		}

		try {
			jr.beginArray();
			List<Object> oo = fromJsonArray(jr);
			return oo;
		} catch (IllegalStateException e) {
		}

		return null;
	}

	/**
	 * A later element with the same column value replaces an earlier one, and Hashtable throws
	 * NullPointerException when an element lacks the column.
	 */
	public Map<Object, T> getMapFromList(List<T> list, String column) {
		Map<Object, T> result = new Hashtable<>();
		for (T x : list) {
			result.put(x.get(column), x);
		}
		return result;
	}
}
