package telnovo.json;

/**
 * A key and its value, written in JSON as {"key":value}.
 */
public class Tuple<K, V> {
	private K key;
	private V value;

	public Tuple(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
