/*
 * Gives each database record class a base that keeps its columns as a Json map and sends reads,
 * writes and lookups to a new SqlDB helper, passing along its own class, table and logging
 * settings. Classes marked @Cache share one static map per class, keyed by the JSON of the
 * searching instance. retrieve reads that map before going to SqlDB and fills it afterwards, while
 * every write first empties the map for its class. Keys come from the @PK annotation, and the
 * setters return the instance cast to T so calls can be chained.
 */
package telnovo.db2;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

import telnovo.json.Json;
import telnovo.json.JsonCodec;

public class Entity<T extends Entity> extends Json<T>
{
	/**
	 * One map per entity class, from the JSON of a search to the record found; both static maps
	 * are only read or changed while holding the lock on caches.
	 */
	private static HashMap<Class, Map<String, Entity<?>>> caches = new HashMap<Class, Map<String, Entity<?>>>();
	/**
	 * Time of the last clearCache for each class, which starts that class's expiry clock in
	 * getFromCache.
	 */
	private static HashMap<Class, Date> cacheTimestamp = new HashMap<Class, Date>();
	
	private boolean existsInDb;
	private String tableName;
	boolean logSQL = true;
	Level logSQLLevel = Level.DEBUG;
	/**
	 * Passed on to SqlDB.retrieveList together with the logging flags; setSlow turns it on.
	 */
	boolean isSlow = false;
	
	public Entity ()
	{
		super();
	}

	public RecordList<T> retrieveList(String sql) throws SQLException
	{
		// Starts at row 0 and caps the result at 5000 rows, the same limit retrieveListParameters
		// and retrieveAllThatMatch use.
		return retrieveList(sql, 0, 5000);
	}
	
	public RecordList<T> retrieveListParameters(String sql,Object... par) throws SQLException
	{
		return retrieveList(sql,0,5000,par);
	}

	public RecordList<T> retrieveList(String sql, int initialRow, int numberOfRows, Object...par) throws SQLException
	{
		return new SqlDB<T>().retrieveList(isSlow, logSQL, logSQLLevel, getClass(), sql, initialRow, numberOfRows, par);
	}

	public List<T> retrieveAllThatMatch() throws SQLException
	{
		return new SqlDB<T>().retrieveAllThatMatch(this, 0, 5000);
	}
	
	public int execUpdate(String sql, Object...par) throws SQLException
	{
		return new SqlDB<T>().execUpdate(sql, par);
	}
	
	public T retrieveOne(String sql, Object...par) throws SQLException
	{
		// Asks SqlDB for at most one row, so with several matches only the first one returned is
		// kept; no match gives null.
		List<T> result = new SqlDB<T>().retrieveList(isSlow, logSQL, logSQLLevel, getClass(),sql, 0, 1, par);
		if (result.size() == 0)
			return null;

		return result.get(0);
	}

	public T retrieve (String[] fields) throws SQLException
	{
		// The lookup key is this instance's JSON, so only a search with exactly the same column
		// values hits the cache.
		T result = getFromCache();
		if (result == null)
		{
			result = new SqlDB<T>().retrieve((T)this);
			// Saved under the JSON taken before putAll fills this instance, so the key is the
			// search itself and matches the next identical search.
			if (result != null && getClass().isAnnotationPresent(Cache.class))
				saveToCache(toJson(), result);
		}

		if (result != null)
		{
			// The found row's fields are copied into this instance; with a field list this instance is
			// trimmed and returned, so a cached instance is never stripped.
			putAll(result);
			if (fields != null && fields.length > 0)
				result = hideFieldsOutOf(fields);
		}

		return result;
	}
	
	public T retrieve () throws SQLException
	{
		return retrieve (new String[0]);
	}
	
	/**
	 * @return Numero de registros afetados
	 * @throws SQLException
	 */
	public int update (Map<String, Object> newValues) throws SQLException
	{
		// The cache is emptied before the write so a later retrieve cannot return the row as it
		// was before the change.
		clearCache();
		return new SqlDB<T>().update((T)this, newValues);
	}

	/**
	 * @return Numero de registros afetados
	 * @throws SQLException
	 */
	public int update () throws SQLException
	{
		clearCache();
		return new SqlDB<T>().update((T)this);
	}
	
	/**
	 * @return Numero de registros afetados
	 * @throws SQLException
	 */
	public int delete() throws SQLException
	{
		clearCache();
		return new SqlDB<T>().delete((T)this);
	}
	
	/**
	 * @return Numero de registros afetados
	 * @throws SQLException
	 */
	public int insert() throws SQLException
	{
		clearCache();
		// Uses one batch; insert(int) passes a chosen count.
		return new SqlDB<T>().insert((T)this, 1);
	}

	public int insert(int numberOfBatches) throws SQLException
	{
		clearCache();
		return new SqlDB<T>().insert((T)this, numberOfBatches);
	}

	public String getWhere(String tableAlias)
	{
		return new SqlDB<T>().getWhere((T)this, tableAlias);
	}
	
	public T setExistsInDB(boolean b)
	{
		this.existsInDb = b;
		return (T) this;
	}
	
	public T setTable (String s)
	{
		this.tableName = s;
		return (T) this;
	}
	public String getTable ()
	{
		// Without setTable the table is the simple class name, so a class OrderItem maps to table
		// OrderItem.
		if (tableName == null)
			return getClass().getSimpleName();
		return tableName;
	}
	
	public String getClassnameAndKey()
	{
		// getKey throws through getKeyColumns when the class has no @PK; the result looks like
		// Customer-42, or Customer-[1, 7] with two key columns.
		Object o = getKey();
		String s = o.toString();
		if (o instanceof Object[])
		{
			Object[] oo = (Object[]) o;
			String delim = "";
			s = "["; 
			for (int i = 0; i < oo.length; i++)
			{
				s += delim + oo[i].toString();
				delim = ",";
			}
			s += "]";
		}
		return getClass().getSimpleName() + "-" + s;
	}
	
	/**
	 * Returns the value of the key column, or the values of all key columns as a string when there are several.
	 * @return
	 */
	public Object getKey()
	{
		String[] columns = getKeyColumns();
		// One column gives its raw value; several give a single string in @PK order, such as [1,
		// 7] for values 1 and 7.
		if (columns.length == 1)
		{
			String pk = columns[0];
			return get(pk);
		}
		Object[] result = new Object [columns.length];
		for (int i = 0; i < columns.length; i++)
		{
			String pk = columns[i];
			result[i] = get(pk);
		}
		return Arrays.toString(result);
	}
	
	/**
	 * Returns the key columns declared in @PK
	 * @return
	 */
	public String[] getKeyColumns()
	{
		if (!getClass().isAnnotationPresent(PK.class))
			throw new RuntimeException("Cannot call getKey() without @PK annotation. Sintaxe: @PK (columns = {\"Col1\",...,\"Coln\"})");
		String[] columns = ((PK)getClass().getAnnotation(PK.class)).columns();
		return columns;
	}

	/**
	 * get the capitalized letters of the table name
	 * @return
	 */
	public String getTableAlias()
	{
		String alias = getTable();
		String result = "";
		for (int i = 0; i < alias.length(); i++)
		{
			String letra = "" + alias.charAt(i);
			// Keeps every character equal to its own upper case, so OrderItem gives OI and
			// Order_Item2 gives O_I2, since digits and underscores count as upper case.
			if (letra.equals(letra.toUpperCase()))
				result += letra;
		}
		return result;
	}
	
	private void saveToCache(String key, T entity)
	{
		if (!entity.getClass().isAnnotationPresent(Cache.class))
			return;
		synchronized (caches)
		{
			Map<String, Entity<?>> cache = getCache();
			cache.put(key, entity);
		}
	}
	
	private T getFromCache()
	{
		if (!getClass().isAnnotationPresent(Cache.class))
			return null;
		int timeout = getClass().getAnnotation(Cache.class).timeout();
		synchronized (caches)
		{
			Date d = cacheTimestamp.get(getClass());
			// timeout is taken in milliseconds: with 60000, once a minute has passed since the
			// last clear, the whole cache of this class is emptied and the clock restarts.
			if (d != null && d.getTime() < new Date().getTime() - timeout)
				clearCache();
			
			Map<String, Entity<?>> cache = getCache();
			String key = toJson();
			T result = (T) cache.get(key);
			return result;
		}
	}
	
	public T clearCache()
	{
		if (getClass().isAnnotationPresent(Cache.class))
		{
			synchronized (caches)
			{
				Map<String, Entity<?>> cache = getCache();
				cache.clear();
				cacheTimestamp.put(getClass(), new Date());
			}
		}
		return (T) this;
	}
	
	
	private Map<String, Entity<?>> getCache() 
	{
		synchronized (caches)
		{
			// Creates the class's map on first use; Java locks are reentrant, so calls from inside
			// the other blocks synchronized on caches do not block.
			Map<String, Entity<?>> cache = caches.get(this.getClass());
			if (cache == null)
			{
				cache = new HashMap<String, Entity<?>>();
				caches.put(getClass(), cache);
			}
			return cache;
		}
	}

	@Override
	public String toString() 
	{
		String result = "";
		String delim = "{";
		Set<String> changed = getChangedColumns();
		for (Map.Entry<String, Object> e : entrySet())
		{ 
			String key = e.getKey();
			Object v = e.getValue();
			String s = JsonCodec.toJson(v);
			// Values are shown as JSON cut to 16 characters plus ..., and changed columns get a *
			// prefix, e.g. {*id=42,name="abcdefghijklmno...}.
			if (s.length() > 16)
				s = s.substring(0, 16) + "...";
			result += delim; delim = ",";
			if (changed.contains(key))
				result += "*";
			result += key + "=" + s;
		}
		return result + "}";
	}
	
	/**
	 * Subclasses that support lookups override this.
	 * @return
	 */
	public String getSqlForLookup()
	{
		// Default for classes that do not override it: always throws, naming the class.
		throw new RuntimeException("missing " + getClass().getName() + ".getSqlForLookup()");
	}

	public T setLogSQL(boolean b)
	{
		this.logSQL = b;
		return (T) this;
	}

	public T setLogSQL(Level l)
	{
		this.logSQLLevel = l;
		return (T) this;
	}
	
	public T setSlow()
	{
		isSlow =  true;
		return (T) this;
	}
}
