package telnovo.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Beans are kept twice: in the given list, which preserves order, and in a map keyed by the string
 * form of each bean's key-column values.
 */
public class BeanCollection<T extends Bean> implements Serializable {
	
	protected HashMap<Object, T> values = new HashMap<>();
	
	protected List<T> list = null;
	
	public Date timestamp = new Date();
	
	private String[] keyColumns;
	
	private Class<? extends Bean> beanClass;

	public BeanCollection(List<T> list, String ... keyColumns) {
		if (list==null)
			throw new RuntimeException("Cannot create a BeanCollection with null");
		// An empty list skips the @PK check, because there is no element to read the annotation
		// from.
		if (keyColumns.length==0 && list.size()!=0 && !list.get(0).getClass().isAnnotationPresent(PK.class))
			throw new RuntimeException("Missing @PK annotation in '"+list.get(0).getClass().getName()+"'. Sintaxe: @PK (columns = {\"Col1\",...,\"Coln\"})");
		
		this.list = list;
		
		this.keyColumns = keyColumns;
		
		for(int i =0;i<list.size();i++) {
			T b = (T) list.get(i);
			// The first element alone decides the key columns (when none were given) and the bean
			// class used for the whole collection.
			if (i==0) {
				if(keyColumns.length==0)
					this.keyColumns = b.getKeyColumns();
				this.beanClass = b.getClass();
			}
		
			Object k = getKey(b);
			// When two beans share a key, the later one replaces the earlier in the map, but both
			// stay in the list.
			values.put(toString(k), b);
		}
	}

	private Object getKey(T b) {

		// A single key column yields the raw value, so get(Object) can be called with that value
		// directly.
		if (keyColumns.length==1)
			return b.get(keyColumns[0]);
		
		Object[] result = new Object[keyColumns.length];
		for(int i=0;i<keyColumns.length;i++)
			result[i] = b.get(keyColumns[i]);
		return result;
		
	}

	// Composite keys are joined with "-" so they can be used as map keys
	private String toString(Object k) {
		// Example: key {7, "A", 3} becomes "7-A-3"; get(Object) must receive the same parts in
		// key-column order.
		if (k instanceof Object[]) {
			Object[] vetor = (Object[]) k;
			String s = "";
			String delim = "";
			
			for (int i = 0; i < vetor.length; i++) {
				s+=delim+vetor[i];
				delim = "-";
			}
			k = s;
		}
			
		return k.toString();
	}

	/**
	 * Retorna a quantidade de elementos
	 * @return
	 */
	public int getSize() {
		return list.size();
	}

	/**
	 * Retorna o bean pelo indice
	 * @param i
	 * @return
	 */
	public T getElement(int i) {
		return (T) list.get(i);
	}

	/**
	 * Retorna pela chave, se única, ou dos campos chaves se várias colunas.
	 * @param key
	 * @return
	 */
	public T get(Object key) {
		if (key==null)
			return null;
		
		return values.get(toString(key));
	}
	
	/**
	 * Retorna pela chave do bean
	 * @param b
	 * @return
	 */
	public T get(Bean b) {
		if (b==null)
			return null;
		
		if (beanClass!=null && !beanClass.isInstance(b))
			b = b.clone(beanClass);
		Object k = b.getKey();
		return get(k);
	}

	/**
	 * adiciona
	 * @param bean
	 */
	public void add(T bean) {
		list.add(bean);
		values.put(toString(bean.getKey()),bean);	
	}


	
	/**
	 * Retorna uma lista de elementos que batem com as colunas informadas.
	 * @param column
	 * @param value
	 * @return
	 */
	public List<T> getList(String column, Object value){
		List<T> result = new ArrayList<T>();
		
		if (value==null)
			return result;
		
		for(T t:list) {
			if (value.equals(t.get(column)))
				result.add(t);
		}
		
		return result;
	}
	
	/**
	 * Retorna uma lista de elementos que batem com as colunas informadas.
	 * @param value
	 * @param column
	 * @return
	 */
	public List<T> getMatches(String value, String column){
		List<T> result = new ArrayList<T>();
		
		if (value==null)
			return result;
		
		for(T data:list){
			// The trailing comma lets a value without commas still split into one part. Each part
			// is tried as a regular expression against value, and a bean is added once per
			// matching part.
			String s = data.getString(column)+",";
			String[] regex = s.split(",");//regex 
			for (String r : regex)
				if (value.equals(data.getString(column)) || value.matches(r)){
					result.add(data);
				}
		}
		
		return result;
	}
	public List<T> getList(){
		return list;
	}

}
