package telnovo.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telnovo.json.Jsonnable;
import telnovo.util.Datetime;
import telnovo.util.Str;

/**
 * Bean genérico baseado em um mapa de campos. <br>
 * <br>
 * Ela mantém listas com todos os elementos do bean e permite acesso simplificado aos mesmos através de métodos get() e set(). <br>
 * <br>
 * A lista "updatedColumns" indica quais campos do bean sofreram alteração. <br>
 */
@Deprecated
public class Bean<T extends Bean> implements Serializable
{
	public Long _x;
	public Double _y;
	public Boolean _z;

	public static final String NOW = "now()"; // Valor especial para enviar ao servidor indicando "hora atual"

	public static final String TRUE = "YySsTt1"; // Valores que o Servidor usa para representar "true"

	public static Object NULL = new Object ( ) // Valor especial, para indicar que o campo foi lido do banco de dados e o valor é null
	{
		@Override
		public String toString ()
		{
			return "null";
		}
	};

	/**
	 * Uma lista com todos os campos do bean incluindo: - valores de campos de update - valores enviados pelo servidor - valores digitados pelo cliente
	 */
	public LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object> ( );

	/**
	 * Subconjunto do atributo values. Contém apenas os nomes dos campos que sofreram alteração. Valor e nome dos campos já estão contidos no atributo "values".
	 */
	protected HashSet<String> updatedColumns = new HashSet<String> ( );
	public Date timestamp = new Date ( );

	protected boolean existsInDB = false;

	public Bean (Object... values)
	{
		// Arguments come in name/value pairs. A non-String name fails before the even-count check.
		for (int i = 0; i < values.length; i += 2)
		{
			if (!(values[i] instanceof String))
			{
				throw new RuntimeException ("Expected String in position " + i + " but " + values[i] + " received");
			}
			if (i + 1 >= values.length)
			{
				throw new RuntimeException ("Values must have an even number of elements. " + values.length + " received");
			}
			set ((String) values[i], values[i + 1]);
		}
	}

	public Bean ()
	{
	}

	/**
	 * Sobrecarga do método clone () da classe Object.
	 */
	@Override
	public Bean clone ()
	{
		return clone (getClass ( ));
	}

	/**
	 * Versão "ampliada" do método clone (). Permite que o clone seja de uma subclasse do bean original.
	 */
	public Bean clone (Class<? extends Bean> beanClass)
	{
		Bean result;
		try
		{
			result = beanClass.newInstance ( );
		}
		catch (Exception e)
		{
			throw new RuntimeException ("Could not instantiate " + beanClass.getCanonicalName ( ) + ". Check if there is a Default Constructor.");
		}
		// Copies the map, so later set() calls do not affect the original, but the stored objects
		// are shared. updatedColumns is not copied.
		result.values = new LinkedHashMap<String, Object> (values);
		result.timestamp = timestamp;
		result.existsInDB = existsInDB;
		return result;
	}

	public Bean getAs (Class<? extends Bean> beanClass)
	{
		Bean result;
		try
		{
			result = beanClass.newInstance ( );
		}
		catch (Exception e)
		{
			throw new RuntimeException ("Could not instantiate " + beanClass.getCanonicalName ( ) + ". Check if there is a Default Constructor.");
		}
		// Shares the same values map, so changes through either bean are seen by both.
		// updatedColumns is not copied.
		result.values = values;
		result.timestamp = timestamp;
		result.existsInDB = existsInDB;
		return result;
	}

	/**
	 * Retorna o valor do campo. Caso o campo não exista ou tenha valor nulo (Bean.NULL), retorna null. O nome do campo é convertido para lower case.
	 */
	public Object get (String column)
	{
		Object result = values.get (column.toLowerCase ( ));
		if (result == NULL)
		{
			result = null;
		}
		return result;
	}

	/**
	 * Indica se o campo existe na lista de valores do bean, possivelmente com o valor de null.
	 */
	public boolean fieldExists (String column)
	{
		return values.containsKey (column.toLowerCase ( ));
	}

	/**
	 * Retorna o valor do campo sob a forma de int. Caso o campo não exista ou o valor seja null, o valor 0 é retornado. Caso o valor seja double, retorna parte inteira do número. Caso o valor seja uma String, esta é levada ao tipo "int".
	 */
	public int getInt (String column)
	{
		try
		{
			Object value = get (column);
			if (value == null)
			{
				return 0;
			}
			if (value instanceof Number)
			{
				return ((Number) value).intValue ( );
			}
			String s = "" + value;
			// Drops the fraction of text values: "12.9" gives 12. Text that does not parse gives
			// 0.
			if (s.indexOf ('.') != -1)
			{
				s = s.substring (0, s.indexOf ('.'));
			}
			return Integer.parseInt (s);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Analisa o valor do campo como um flavor booleano. Como o servidor usa vários valores para representar "verdadeiro", usamos a constante TRUE do servidor para verificar.
	 */
	public boolean getBool (String column)
	{
		Object o = get (column);
		if (o == null)
		{
			return false;
		}
		String s = getString (column);
		// The value is looked up inside TRUE, so single-character values like "S", "y" or "1" are
		// true and "N" is false.
		return (!s.isEmpty ( ) && TRUE.indexOf (s) >= 0) ? true : false;
	}

	/**
	 * Retorna o valor do campo sob a forma de double. Caso o campo não exista ou o valor seja null, o valor 0 é retornado. Caso o valor seja uma String, esta é levada ao tipo "double".
	 */
	public double getDouble (String column)
	{
		Object value = get (column);
		if (value == null)
		{
			return 0.0;
		}
		if (value instanceof Number)
		{
			return ((Number) value).doubleValue ( );
		}
		String s = "" + value;
		return Str.strToDouble (s);
	}

	/**
	 * Retorna o valor do campo sob a forma de String. Caso o campo não exista ou o valor seja null, uma String com conteúdo vazio é retornado.
	 */
	public String getString (String column)
	{
		Object value = get (column);
		if (value == null)
		{
			return "";
		}
		return value.toString ( );
	}

	public String getTrimmedString (String column)
	{
		return getString (column).trim ( );

	}

	/**
	 * Adiciona um campo a lista de valores do bean. Este campo também é adicionado na lista de campos alterados.
	 */
	public T set (String column, Object value)
	{
		updatedColumns.add (column);
		setNoUpdate (column, value);
		return (T) this;
	}

	public boolean isUpdated ()
	{
		return updatedColumns.size ( ) > 0;
	}

	/**
	 * Adiciona um campo a lista de valores, mas sem alterar a lista de campos modificados.
	 */
	public void setNoUpdate (String column, Object value)
	{
		// Converte char em String
		if (value instanceof Character)
		{
			value = "" + value;
		}
		// Converte valores booleanos em String
		else if (value instanceof Boolean)
		{
			// Stored as "S"/"N"; getBool reads "S" back as true because TRUE contains it.
			value = (Boolean) value ? "S" : "N";
		}
		// Keys are stored in lower case, while updatedColumns keeps the name as passed. Storing
		// NULL instead of null keeps fieldExists() true after setting null.
		values.put (column.toLowerCase ( ), (value == null) ? NULL : value);

	}

	public String getDesc ()
	{
		return toString ( );
	}

	public double getOrder ()
	{
		return 0;
	}

	// Retorna a descrição do objeto, restrita às colunas indicadas (todas, se null), com valores longos truncados
	public String toString (List<String> colunas)
	{
		String result = "";
		String delim = "{";
		Iterator<String> it = values.keySet ( ).iterator ( );
		while (it.hasNext ( ))
		{
			String k = it.next ( );
			// Matched against the stored lower-case keys, so names in colunas must be lower case.
			if (colunas == null || colunas.contains (k))
			{
				Object o = values.get (k);
				// Fields holding NULL are left out, since NULL matches only itself and is never
				// null. Entries holding plain null are listed after the others.
				if ((o != null) && !NULL.equals (o))
				{
					String s = o.toString ( );
					// A 60-character value prints as its first 50 characters plus "...".
					if (s.length ( ) > 50)
					{
						s = s.substring (0, 50) + "...";
					}
					result += delim + k + "=" + s;
					delim = ", ";
				}
			}
		}
		it = values.keySet ( ).iterator ( );
		while (it.hasNext ( ))
		{
			String k = it.next ( );
			if (colunas == null || colunas.contains (k))
			{
				Object o = values.get (k);
				if (o == null)
				{
					result += delim + k + "=null";
					delim = ", ";
				}
			}
		}
		return result + "}";
	}

	@Override
	public String toString ()
	{
		return toString (null);
	}

	private static String toJSON (Object o)
	{
		if (o == null)
		{
			return "null";
		}
		if (o instanceof String)
		{
			String s = JSONCharPair.clean (o.toString ( ));
			return "\"" + s + "\"";
		}
		if (o instanceof Date)
		{
			return "\"" + Datetime.toStr_UTC ( (Date) o) + "\"";
		}
		if (o instanceof Bean)
		{
			return ((Bean) o).toJSON ( );
		}
		if (o instanceof Jsonnable)
		{
			return ((Jsonnable) o).toJson ( );
		}
		if (o instanceof List)
		{
			String result = "[";
			String delim = "";
			List list = (List) o;
			for (Object oo : list)
			{
				result += delim + toJSON (oo);
				delim = ",";
			}
			return result + "]";
		}
		if (o instanceof Number)
		{
			// Integral numbers print without a fraction: 3.0 gives "3" and 2.5 gives "2.5".
			int i = ((Number) o).intValue ( );
			double d = ((Number) o).doubleValue ( );
			if (d == i)
			{
				return "" + i;
			}
			else
			{
				return "" + d;
			}
		}
		// Bean.NULL reaches here and prints as null via its toString.
		return "" + o;
	}

	public String toJSON ()
	{
		if (values.size ( ) == 0)
		{
			return "{}";
		}
		String result = "";
		String delim = "{";
		Iterator<String> it = values.keySet ( ).iterator ( );
		while (it.hasNext ( ))
		{
			String k = it.next ( );
			Object o = values.get (k);
			if (o != null)
			{
				result += delim + "\"" + k + "\":" + toJSON (o);
				delim = ", ";
			}
		}
		it = values.keySet ( ).iterator ( );
		while (it.hasNext ( ))
		{
			String k = it.next ( );
			Object o = values.get (k);
			if (o == null)
			{
				result += delim + "\"" + k + "\":null";
				delim = ", ";
			}
		}
		return result + "}";
	}

	public HashMap<String, Object> getData ()
	{
		return values;
	}

	public void setParent (Bean bean)
	{
		set ("_Parent", bean);
	}

	public Bean getParent ()
	{
		return (Bean) get ("_Parent");
	}

	// Retorna valor do campo como data. Aceita Date, Long (milissegundos) ou texto yyyy-MM-dd HH:mm:ss, com 'T' opcional como separador.
	public Date getDate (String column)
	{
		Object value = get (column);
		if (value == null)
		{
			return null;
		}
		if (value instanceof Date)
		{
			return (Date) value;
		}
		if (value instanceof Long)
		{
			return new Date ( (Long) value);
		}
		String s = value.toString ( );
		// In yyyy-MM-ddTHH:mm:ss the T sits at index 10 and becomes a space before parsing.
		if ((s.length ( ) > 10) && (s.charAt (10) == 'T'))
		{
			s = s.replace ('T', ' ');
		}
		return Datetime.toDate_YYYY_MM_DD_HH_MM_SS (s);
	}

	// Retorna a data do campo no formato indicado, ou vazio se não houver data.
	public String getDate (String column, String format)
	{
		Date d = getDate (column);
		if (d == null)
		{
			return "";
		}
		return Datetime.formatDate (d, format);
	}

	public Set<String> getColunns ()
	{
		return values.keySet ( );
	}

	public Set<String> getUpdatedColunns ()
	{
		return updatedColumns;
	}

	public void clearUpdated ()
	{
		updatedColumns.clear ( );
	}

	public void setExistsInDB (boolean b)
	{
		existsInDB = b;
	}

	public boolean existsInDB ()
	{
		return existsInDB;
	}

	public boolean isEmpty (String column)
	{
		return isNull (column) || getString (column).isEmpty ( );
	}

	public boolean isNull (String column)
	{
		Object value = get (column);
		return (value == null) || (value == NULL);
	}

	public double getDouble (String column, int decimals)
	{
		double result = getDouble (column);
		// The small addend makes halves round up even when the product lands just below them. For
		// example, 2.345 with decimals 2 gives 2.35, not 2.34.
		double result1 = Math.round ( (result * Math.pow (10, decimals)) + 0.0000001) / Math.pow (10, decimals);
		return result1;
	}

	public Object getKey ()
	{
		String[] columns = getKeyColumns ( );
		if (columns.length == 1)
		{
			String pk = columns[0];
			return get (pk);
		}
		else
		{
			Object[] result = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
			{
				String pk = columns[i];
				result[i] = get (pk);
			}
			return result;
		}
	}

	public String[] getKeyColumns ()
	{
		// Requires @PK on the runtime class. getKey() returns a single value for one column or an
		// Object[] in annotation order.
		if (!getClass ( ).isAnnotationPresent (PK.class))
		{
			throw new RuntimeException ("Cannot call getKey() without @PK annotation. Sintaxe: @PK (columns = {\"Col1\",...,\"Coln\"})");
		}
		String[] columns = ((PK) getClass ( ).getAnnotation (PK.class)).columns ( );
		return columns;

	}

	public void addData (Bean b)
	{
		values.putAll (b.values);
	}

	public static Bean findFirst (List<Bean> beans, String key, String value)
	{
		for (Bean b: beans)
		{
			if (b.getString (key).equals (value))
			{
				return b;
			}
		}
		return null;
	}

	public List<String> getColumnsWithDifferentValues (Bean otherBean)
	{
		List<String> result = new ArrayList<String> ( );
		// Compares string forms, so null, NULL and "" count as equal.
		Set<String> columns = getColunns ( );
		for (String col: columns)
		{
			if (!getString (col).equals (otherBean.getString (col)))
			{
				result.add (col);
			}
		}
		return result;
	}

	public void setAll (Bean otherBean)
	{
		Set<String> otherColumns = otherBean.getColunns ( );
		Set<String> columns = getColunns ( );
		for (String col: otherColumns)
		{
			// Only columns this bean already has are copied, and only when the string form
			// differs, so just real changes are marked updated.
			if (columns.contains (col))
			{
				if (!getString (col).equals (otherBean.getString (col)))
				{
					set (col, otherBean.get (col));
				}
			}
		}
	}

	public void setAll (Map<String, Object> map)
	{
		for (Map.Entry<String, Object> e: map.entrySet ( ))
		{
			set (e.getKey ( ), e.getValue ( ));
		}
	}

	public void setColumns (Bean otherBean, String... columnNames)
	{
		Set<String> columns = getColunns ( );
		for (String col: columnNames)
		{
			if (columns.contains (col.toLowerCase ( )))
			{
				if (!getString (col).equals (otherBean.getString (col)))
				{
					set (col, otherBean.get (col));
				}
			}
		}
	}

	public void toDouble (String column)
	{
		Object value = get (column);
		if (value instanceof String)
		{
			if ( ((String) value).isEmpty ( ))
			{
				set (column, null);
			}
			else
			{
				set (column, Str.strToDouble ( (String) value));
			}
		}
	}

	public static void main (String[] args) throws Exception
	{
		Bean b = new Bean ( );
		b.set ("xxx", "Maria 'Souza\"");
		System.out.println (b.toJSON ( ));
	}

	public void remove (String column)
	{
		// Stored keys are lower case, while updatedColumns keeps the name as passed.
		values.remove (column.toLowerCase ( ));
		updatedColumns.remove (column);
	}

	// Classes internas

	// Utilizado para "limpar" String que serão enviadas ao servidor, escapando caracteres especiais.
	private static class JSONCharPair
	{
		private char c;
		private String s;

		public JSONCharPair (char c, String s)
		{
			this.c = c;
			this.s = s;
		}

		/**
		 * Backslash must come first, so the backslashes added for later characters are not doubled
		 * again. For example, a"b becomes a\"b.
		 */
		public static final JSONCharPair[] pairs =
		{
		new JSONCharPair ('\\', "\\\\"), new JSONCharPair ('"', "\\\""), new JSONCharPair ('\n', "\\n"), new JSONCharPair ('\t', "\\t"), new JSONCharPair ('\r', "\\r"), new JSONCharPair ('\f', "\\f"), new JSONCharPair ('\b', "\\b")
		};

		public static final String clean (String s)
		{
			for (int i = 0; i < pairs.length; i++)
			{
				String result = "";
				while (s.indexOf (pairs[i].c) >= 0)
				{
					result += s.substring (0, s.indexOf (pairs[i].c)) + pairs[i].s;
					s = s.substring (s.indexOf (pairs[i].c) + 1);
				}
				s = result + s;
			}
			// Characters outside the table are returned unchanged.
			return s;
		}

	}
}
