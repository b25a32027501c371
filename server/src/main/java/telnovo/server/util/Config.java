/*
 * Keeps process-wide settings as key/value pairs in one shared, lazily created instance, and
 * filters debug printing by a global level and by per-class thresholds read from those settings.
 */
package telnovo.server.util;

import java.util.HashMap;

public class Config {
	private static Config singleton;
	public static int DEBUG_ALL = 0;  
	public static int DEBUG_EXCEPTION = 1;  
	public static int DEBUG_NONE = 2;
	private int debug = DEBUG_ALL;
	
	private HashMap<String, Object> values;
	
	public static Config getInstance() {
		if(singleton == null)
			singleton = new Config();
			
		return singleton;
	}
	
	protected Config() {
		values = new HashMap<String, Object>();
	}
	
	public void set(String column, Object value) {
		this.values.put(column, value);
	}
	
	public Object get(String column) {
		return values.get(column);
	}
	
	/**
	 * A missing key becomes the text "null", which fails to parse, so absent or non-numeric values
	 * yield 0.
	 */
	public int getInt(String column) {
		try {
			return Integer.parseInt("" + get(column));
		} catch(Exception e) {
			return 0;
		}
		
	}

	public String getString(String column) {
		Object value = get(column);
		if(value == null)
			return "";
		
		return value.toString();
	}

	/**
	 * Prints only when level reaches both the global threshold and the setting "debug-<simple
	 * class name>"; for example, setting debug-Foo to 2 silences level 1 messages from Foo.
	 */
	public static void debug(Class<?> c, int level, Object obj) {
		if(level >= getInstance().debug && (level >= getInstance().getInt("debug-"+c.getSimpleName())))
			System.out.println(c.getSimpleName()+"|"+obj);
	}

}
