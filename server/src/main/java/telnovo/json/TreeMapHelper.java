/*
 * Reads values out of nested maps by a path of keys and converts them. getObject walks one map
 * level per key, and the typed getters pass its result to TypesHelper, except getString and
 * getCount, which handle the value here. getFirst tries several keys on one level, and
 * changedValues lists the entries that differ between two maps.
 */
package telnovo.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 
 * Helpers para manusear treeMaps, 
 * rotinas para conversão de tipos (string para inteiro, double, boolean,...)
 * rotinas para pegar valores em varios niveis
 *
 */
public class TreeMapHelper {
	/**
	 * Keys are tried in order and the first non-null value wins, so a key mapped to null counts as
	 * absent; for {b:2} and keys a,b the result is 2.
	 */
	public static Object getFirst(Map linearMap, String... alternateKeys) {

		for (String k : alternateKeys) {

			Object result = linearMap.get(k);

			if (result != null)
				return result;
		}

		return null;
	}

	/**
	 * 
	 * @param treeMap
	 *            - {A:{B:{C:1}}}
	 * @param keyTree
	 *            1 - A , 2 - A,B 3 - A,B,C
	 */
	public static Object getObject(Map treeMap, String... keyTree) {

		if (keyTree == null || treeMap == null || keyTree.length == 0 || treeMap.size() == 0)
			return null;

		Object result = treeMap.get(keyTree[0]);

		if (result == null)
			return null;

		if (keyTree.length == 1)
			return result;

		// A path that reaches a non-map before its keys run out gives null: on {A:{B:{C:1}}} the
		// path A,B,C,D finds 1 at C and stops there.
		if (!(result instanceof Map)) {
			return null;
		}

		else
			return getObject((Map) result, Arrays.copyOfRange(keyTree, 1, keyTree.length));

	}

	public static Integer getInteger(Map treeMap, String... keyTree) {
		return TypesHelper.toInteger(getObject(treeMap, keyTree));
	}

	public static Double getDouble(Map treeMap, String... keyTree) {
		return TypesHelper.toDouble(getObject(treeMap, keyTree));
	}

	public static Long getLong(Map treeMap, String... keyTree) {
		return TypesHelper.toLong(getObject(treeMap, keyTree));
	}

	public static Date getDate(Map treeMap, String... keyTree) {
		Object o = getObject(treeMap, keyTree);
		return TypesHelper.toDate(o);
	}

	public static String getString(Map treeMap, String... keyTree) {

		Object result = getObject(treeMap, keyTree);

		// Missing values and explicit nulls both come back as an empty string, never as null.
		if (result == null)
			return "";
		else
			return result.toString();
	}

	public static Boolean getBoolean(Map treeMap, String... keyTree) {
		return TypesHelper.toBoolean(getObject(treeMap, keyTree));
	}

	public static int getCount(Map treeMap, String... keyTree) {

		// A Map, or a primitive array such as int[], is neither a Collection nor an Object[], so
		// it counts as 1.
		Object result = getObject(treeMap, keyTree);

		if (result == null)
			return 0;

		else if (result instanceof Collection)
			return ((Collection) result).size();
		else if (result instanceof Object[])
			return ((Object[]) result).length;
		else
			// valor unico, count=1
			return 1;
	}

	/**
	 * 
	 * compara mapas de mesma estrutura e retorna o delta
	 */
	public static List<Map.Entry<String, Object>> changedValues(Map<String, Object> oldValues, Map<String, Object> newValues) {

		List<Map.Entry<String, Object>> result = new ArrayList<>();

		// Only keys of newValues are visited, so keys found only in oldValues are never reported;
		// a null new value for a key missing from oldValues equals the null from get and is
		// skipped.
		for (Map.Entry<String, Object> e : newValues.entrySet()) {

			if (Objects.equals(e.getValue(), oldValues.get(e.getKey())))
				continue;

			result.add(e);
		}

		return result;
	}


}
