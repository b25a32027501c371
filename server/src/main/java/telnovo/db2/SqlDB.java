/*
 * Runs SQL for map-like Entity records on the connection that DB keeps for the current thread, and
 * turns result rows back into new entity instances. The insert and update methods each build the
 * SQL text in one pass over the entity's values and then bind parameters in a second pass over the
 * same values. Nulls and numbers are written into the SQL text, and every other value becomes a
 * `?` parameter, so both passes must skip the same keys in the same order. Primary-key WHERE
 * clauses come from the class's @PK annotation. Each execution is timed, and any statement over 2
 * or 10 seconds updates static fields shared by all instances and threads, which the slowQuery
 * methods read. Each method closes its statement in a finally block, but the connection stays open
 * and remains owned by DB.
 */
package telnovo.db2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.json.Json;
import telnovo.json.TreeMapHelper;
import telnovo.util.Datetime;
import telnovo.util.Str;

/** This class will insert, select, update, delete on a Db. */

public class SqlDB<T extends Entity>{
	
	/**
	 * A maxRows value that skips setting the fetch size; retrieveList still stops after this many
	 * rows.
	 */
	public static final int INFINITE = 5000;
	/**
	 * Set after every statement that takes more than 10 seconds, or more than 2 seconds, from any
	 * instance or thread; null until the first one.
	 */
	private static Date lastSlowQuery10s,lastSlowQuery2s;
	/**
	 * Overwritten by both the 2-second and the 10-second case, so it holds the duration of
	 * whichever slow statement came last.
	 */
	private static long lastSlowQuerySeconds; //tempo da ultima slowquery
	/**
	 * Treated the same as Java null everywhere values are turned into SQL.
	 */
	private static final Object NULL = Json.NULL;
	/**
	 * These formatters are shared and SimpleDateFormat keeps mutable state, so getSqlValue locks
	 * each one while formatting.
	 */
	private static final SimpleDateFormat YYYYMMDD_HHMMSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
	private static final Logger LOGGER = DB.LOGGER;

	/**
	 * Sets the 10-second timestamp 65 seconds back and then 59 seconds back, so a 60-second window
	 * prints false and then true.
	 */
	public static void main(String[] args) {
		lastSlowQuery10s = Datetime.sumSeconds(new Date(), -65);
		System.out.println(slowQuery10sBefore(60));
		lastSlowQuery10s = Datetime.sumSeconds(new Date(), -59);
		System.out.println(slowQuery10sBefore(60));
	}

	/**
	 * Skips the first initialRow-1 rows, then collects up to maxRows entities of entityClass. For
	 * example, initialRow 3 and maxRows 2 drop rows 1 and 2 and return rows 3 and 4; initialRow 0
	 * or 1 skips nothing. Column metadata is set only once a row has been read, so an empty
	 * result, or maxRows 0, leaves it unset.
	 */
	public RecordList<T> retrieveList(boolean isSlow, boolean logSQL, Level logSQLLevel, Class<? extends Entity> entityClass, String sql, int initialRow, int maxRows, Object  ... par) throws SQLException{
		Connection conn = DB.getThreadConnection();
		RecordList<T> result = new RecordList<T>();
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {

		// Asks the driver to fetch maxRows+2 rows per round trip; skipped for 0, negative values
		// and INFINITE.
		if(maxRows>0 && maxRows != INFINITE) pstmt.setFetchSize(maxRows+2);
		
		if(logSQL) {
			// The inlined text is used only for the log; the statement itself still uses bound
			// parameters.
			String semInterrogacao = getSemInterrogacao(sql,par);
			// Any level other than ERROR, WARN or DEBUG, INFO included, is logged as trace.
			if(logSQLLevel==Level.ERROR) {LOGGER.error(semInterrogacao);}
			else if(logSQLLevel==Level.WARN) {LOGGER.warn(semInterrogacao);}
			else if(logSQLLevel==Level.DEBUG) {LOGGER.debug(semInterrogacao);}
			else {LOGGER.trace(semInterrogacao);};
		}
			
		if(par.length>0) {
			int i = 1;
			for(Object o:par) pstmt.setObject(i++, o);
		}

		
		Date d = new Date();		

		// Only executeQuery is timed, not the reading of rows below.
		ResultSet rs =pstmt.executeQuery();
		// Entities marked slow neither log warnings nor update the shared slow-query fields.
		if(!isSlow) { 
			long sec = Datetime.untilNowInSecond(d);
			// For example, 11 seconds updates only lastSlowQuery10s, while 5 seconds updates only
			// lastSlowQuery2s.
			if(sec>10) {LOGGER.warn("Too slow query 10s: "+sec+"s\n"+sql);lastSlowQuery10s=new Date();lastSlowQuerySeconds=sec;}
			else if(sec>2) {LOGGER.warn("Slow query 2s: "+sec+"s\n"+sql);lastSlowQuery2s=new Date();lastSlowQuerySeconds=sec;}
		}
	
		int count = 0;
		boolean flagMeta = false;
		// rs.next() runs before the count test, so the cursor moves one row past the last row
		// kept.
		while(rs.next() && count < maxRows) {
			if(!flagMeta) {
				result.setMeta(getMeta(rs));
				flagMeta = true;
			}
			if(initialRow>1) {
				initialRow--;
				continue;
			}
			T b = this.toEntity(entityClass,rs);
			result.add(b);
			count++;
		}
		} finally {
			// Closing the statement also closes its result set; the thread's connection stays
			// open.
			pstmt.close();
		}
		return result;
	}
	
	

	
	/**
	 * Replaces each `?` from left to right with the matching parameter, for log output only.
	 * Strings are wrapped in quotes without escaping, Dates are formatted, and anything else is
	 * concatenated as is. For example, "a=? and b=?" with ("x", 5) becomes "a='x' and b=5". It
	 * stops when either the parameters or the `?` marks run out.
	 */
	private String getSemInterrogacao(String sql, Object[] par) {
		String result = sql;
		if(par!=null) {
			for(int i = 0; i<par.length && result.indexOf('?')!=-1; i++) {
				String s1 = result.substring(0,result.indexOf('?'));
				String s2 = result.substring(result.indexOf('?')+1);
				String s = ""+par[i];
				if(par[i] instanceof String) s = "'"+s+"'";
				else if(par[i] instanceof Date) s = "'"+Datetime.toStr_YYYY_MM_DD_HH_MM_SS((Date)par[i])+"'";
				result=s1+s+s2;
			}
		}
		return result;
	}
	
	
	
	
	/**
	 * Maps each java.sql.Types code to one of the names integer, string, date, boolean or number.
	 * Any other code throws with the column name. Labels are lowercased to match the keys that
	 * loadEntity writes.
	 */
	public static List<RecordList.Column> getMeta(ResultSet rs) throws SQLException{
		ResultSetMetaData m  = rs.getMetaData();
		List<RecordList.Column> result = new ArrayList<RecordList.Column>();
		for(int i = 1; i <= m.getColumnCount(); i++) {
			String column = m.getColumnLabel(i).toLowerCase();
			String type;
			switch(m.getColumnType(i)){
			case -5: //bigint
			case 4: //integer
			case 5: //smallint
			case -6: //tinyint
				type ="integer"; break;
			case -3: //varbinary
			case 12: //varchar
			case 1: //char
			case 0: //NULL
			case -1: //longvarchar
			case -4: //longvarbinary
			case 2004: //blob
			case 2005: //clob
				type = "string"; break;
			case 91: //date
			case 92: //time
			case 93: //timestamp
				type = "date"; break;
			case 16: //boolean
			case -7: //bit
				type ="boolean"; break;
				
			case 6: //float
			case 7: //real
			case 8: //double
			case 3: //decimal
			case 2: //numeric
				type = "number"; break;
			default: throw new RuntimeException("Not implemented: "+column+": "+m.getColumnType(i));
			}
			result.add(new RecordList.Column(column, type));
		}
		return result;
	}
	
	// every connection should be closed to free memory
	public Object getValue(String sql) throws SQLException{
		// Returns the first column of the first row, or null when there are no rows. This path
		// always records slow queries.
		Connection conn = DB.getThreadConnection();
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
		pstmt.setFetchSize(1);
		LOGGER.debug(sql);

		
		Date d = new Date();
		ResultSet rs =pstmt.executeQuery();
		long sec = Datetime.untilNowInSecond(d);
		if(sec>10) {LOGGER.warn("Too slow query 10s: "+sec+"s\n"+sql);lastSlowQuery10s=new Date();lastSlowQuerySeconds=sec;}
		else if(sec>2) {LOGGER.warn("Slow query 2s: "+sec+"s\n"+sql);lastSlowQuery2s=new Date();lastSlowQuerySeconds=sec;}

		
		if(!rs.next()) {
			return null;
		}
		return rs.getObject(1);
		} finally {
			pstmt.close();
		}
	}
	
	
	
	// every connection should be closed to free memory
	public T retrieve(Entity<?> entity) throws SQLException{
		// Asks for at most one row from the first row onward; returns null when nothing matches.
		List<T> result = this.retrieveAllThatMatch(entity,0,1);
		
		if(result.size()==0) return null;
		else return result.get(0);
	}
	
	// every connection should be closed to free memory
	public List<T> retrieveAllThatMatch(Entity<?> entity, int initialRow, int maxRows) throws SQLException{
		// Uses the PK columns when possible. If getWherePK throws, because the class has no @PK or
		// a PK value is null, every entry not starting with "_" becomes a filter.
		String where;
		try {
			where = this.getWherePK(entity,entity.getTableAlias());
		}catch(Exception e) {
			where = getWhere(entity,entity.getTableAlias());
		}
		// The alias follows the table name so that alias-qualified WHERE columns resolve.
		String sql = "select *  from "+entity.getTable()+
				" "+entity.getTableAlias()+
				" "+where;
		
		List<T> result = retrieveList(entity.isSlow,entity.logSQL,entity.logSQLLevel,entity.getClass(), sql,initialRow,maxRows);
		return result;
		
	}
	
	public int update(Entity<?> entity) throws SQLException{
		
		// Writes only the changed columns; returns 0 without touching the database when nothing
		// changed.
		if(!entity.isChanged()) return 0;
		// montar sql
		String sql = "update "+entity.getTable();
		String delim = " set ";
		for(String key:entity.getChangedColumns()){
			if(key.startsWith("_")) continue;//some characteristic fields internally used
			Object v = entity.get(key);
			sql += delim+key+"=";
			delim = ",";
			// Null and numeric values go into the SQL as literals and take no parameter slot, so
			// the binding loop below must skip them too.
			if(v==NULL || v==null) {
				sql += "null";
			}else if(v instanceof Number){
				sql += v;
				
			}else{
				sql += "?";
			}
		}
		
		// montar where, inclui somente a PK
		String where = this.getWherePK(entity,null);
		// Also catches a @PK annotation with no columns, which produces an empty clause.
		if(where.isEmpty()) throw new RuntimeException("Missing PK to "+entity);
		sql += where;
		
		Connection conn = DB.getThreadConnection();
		LOGGER.debug(toDebug(sql,entity));
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {

		// montar array com valores
		int i = 1;
		for(String key:entity.getChangedColumns()){
			if(key.startsWith("_")) continue;
			Object v = entity.get(key);
			if(v==NULL || v==null) {
				// nothing
			}else if(v instanceof Number){
				//nothing
			}else if(v instanceof Date){
				// A Date equal to its Datetime.trunc result is bound as java.sql.Date; any other
				// Date is bound as given.
				Date d = Datetime.trunc((Date)v);
				if(v.equals(d)) {	pstmt.setObject(i++,new java.sql.Date(((Date)v).getTime()));
				}else { pstmt.setObject(i++, v);}
			}else{
				pstmt.setObject(i++, v);
			}
		}
		
		//usando pstmt
		Date d = new Date();
		int result = pstmt.executeUpdate();
		long sec = Datetime.untilNowInSecond(d);
		if(sec>10) {LOGGER.warn("Too slow query 10s: "+sec+"s\n"+sql);lastSlowQuery10s=new Date();lastSlowQuerySeconds=sec;}
		else if(sec>2) {LOGGER.warn("Slow query 2s: "+sec+"s\n"+sql);lastSlowQuery2s=new Date();lastSlowQuerySeconds=sec;}

		
		// Reached only after a successful execute; if it throws, the changed columns stay marked.
		entity.clearChanged();
		return result;
		} finally {
			pstmt.close();
		}

	}
	
	/**
	 * Deletes by PK only, with the key values written into the SQL and no bound parameters.
	 * Changes are cleared even when no row matched.
	 */
	public int delete(Entity<?> entity) throws SQLException{
		// montar sql
		String sql = "delete from "+entity.getTable();
		
		// montar where, inclui somente a PK
		String where = this.getWherePK(entity,null);
		if(where.isEmpty()) throw new RuntimeException("Missing PK to "+entity);
		sql += where;

		Connection conn = DB.getThreadConnection();
		LOGGER.debug(sql);

		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
		Date d = new Date();
		//usando pstmt
		int result = pstmt.executeUpdate();
		

		long sec = Datetime.untilNowInSecond(d);
		if(sec>10) {LOGGER.warn("Too slow query 10s: "+sec+"s\n"+sql);lastSlowQuery10s=new Date();lastSlowQuerySeconds=sec;}
		else if(sec>2) {LOGGER.warn("Slow query 2s: "+sec+"s\n"+sql);lastSlowQuery2s=new Date();lastSlowQuerySeconds=sec;}

		
		entity.clearChanged();
		return result;
		} finally {
			pstmt.close();
		}
	}
	
	/**
	 * Writes only the entries that TreeMapHelper.changedValues returns. Unlike update(Entity),
	 * keys starting with "_" are not skipped and Dates are bound as given. The entity receives the
	 * new values only after executeUpdate succeeds.
	 */
	public int update(Entity<?> entity, Map<String,Object> newValues) throws SQLException{
		
		if(newValues==null || newValues.size()==0) return 0;
		List<Map.Entry<String,Object>> changedValues = TreeMapHelper.changedValues(entity,newValues);
		
		if(changedValues==null || changedValues.size()==0) return 0;
		// montar sql
		String sql = "update "+entity.getTable();
		String delim = " set ";
		for(Map.Entry<String,Object> e : changedValues){
			Object v = e.getValue();
			sql += delim+e.getKey()+"=";
			delim = ",";
			if(v==NULL || v==null) {
				sql += "null";
			}else if(v instanceof Number){
				sql += v;
				
			}else{
				sql += "?";
			}
		}
		// montar where, inclui somente a PK
		String where = this.getWherePK(entity,null);
		if(where.isEmpty()) throw new RuntimeException("Missing PK to "+entity);
		sql += where;

		Connection conn = DB.getThreadConnection();
		LOGGER.debug(toDebug(sql,entity));
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {

		// montar array com valores
		int i = 1;
		for(Map.Entry<String,Object> e : changedValues){
			Object v = e.getValue();
			if(v==NULL || v==null) {
				// nothing
			}else if(v instanceof Number){
				//nothing
			}else{
				pstmt.setObject(i++, v);
			}
		}
		
		//usando pstmt
		Date d = new Date();
		int result = pstmt.executeUpdate();
		long sec = Datetime.untilNowInSecond(d);
		if(sec>10) {LOGGER.warn("Too slow query 10s: "+sec+"s\n"+sql);lastSlowQuery10s=new Date();lastSlowQuerySeconds=sec;}
		else if(sec>2) {LOGGER.warn("Slow query 2s: "+sec+"s\n"+sql);lastSlowQuery2s=new Date();lastSlowQuerySeconds=sec;}

		//atualizando objeto
		for(Map.Entry<String,Object> e : changedValues){
			Object v = e.getValue();
			entity.set(e.getKey(),v,false);
		}

		
		entity.clearChanged();
		return result;
		} finally {
			pstmt.close();
		}

	}
	
	// set values to record in a String format, for DEBUG purpose
	// get the SQL query and replace the ? for the values formated
	private static String toDebug(String sql, Entity<?> entity) {
		for(String key:entity.getChangedColumns()){
			if(!sql.contains("?")) break;
			if(key.startsWith("_")) continue;
			Object v = entity.get(key);
			if(v==NULL || v==null) {
				//nothing
			}else if(v instanceof Number){
				//nothing
			}else{
				if(v instanceof Date){
					v = Datetime.toStr_YYYY_MM_DD_HH_MM_SS((Date)v);
				}else{
					v = Str.left(v.toString(), 50);
				}
				sql = sql.substring(0,sql.indexOf('?'))+"'"+v+"'" + sql.substring(sql.indexOf('?')+1);
			}
		}
		return sql;
	}
	
	// every connection should be closed to avoid memory leaking
	public int insert(Entity<?> entity, int addToKey) throws SQLException{
		this.fillPK(entity,addToKey);
		String sql = "insert into "+entity.getTable()+"(";
		String delim=" ", values = "(";
		for(Map.Entry<String,Object> e : entity.entrySet()) {
		    if(e.getKey().startsWith("_")) continue;//some characteristic fields internally used
			Object v = e.getValue();
			sql +=delim+e.getKey();
			if(v==NULL || v==null) {
				values += delim+"null";
			}else if(v instanceof Number){
				values += delim+v;
			}else{
				values +=delim+"?";
			}
			delim=",";
		}
		values+=")";
		sql+=") values "+values;
		
		Connection conn = DB.getThreadConnection();
		LOGGER.debug(toDebug(sql,entity));
		PreparedStatement pstmt = conn.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
		try {
		
		int i = 1;
		for(Map.Entry<String,Object> e : entity.entrySet()){
			if(e.getKey().startsWith("_")) continue;
			Object v = e.getValue();
			if(v==NULL || v==null) {
				// nothing
			}else if(v instanceof Number){
				//nothing
			}else{
				pstmt.setObject(i++, v);
			}
		}

		//usando pstmt
		Date d = new Date();
		
		int result = pstmt.executeUpdate();
		
		long sec = Datetime.untilNowInSecond(d);
		if(sec>10) {LOGGER.warn("Too slow query 10s: "+sec+"s\n"+sql);lastSlowQuery10s=new Date();lastSlowQuerySeconds=sec;}
		else if(sec>2) {LOGGER.warn("Slow query 2s: "+sec+"s\n"+sql);lastSlowQuery2s=new Date();lastSlowQuerySeconds=sec;}

		// Generated keys are read only when a row was inserted, and only the first key is used.
		if(result!=0) {
			ResultSet rs = pstmt.getGeneratedKeys();

			//adding generated keys to the POJO
			if(rs != null && rs.next()) {
				if(entity.getClass().isAnnotationPresent(PK.class)) this.loadKey(rs,entity);
			}
			if(rs != null) rs.close();
		}
		entity.clearChanged();
		return result;
		} finally {
			pstmt.close();
		}

	}

	
	private void fillPK(Entity<?> entity,int addToKey) throws SQLException{
		if(entity.getClass().isAnnotationPresent(PK.class)) {
			PK pkAnnotation = entity.getClass().getAnnotation(PK.class);
			String columns[] = pkAnnotation.columns();
			if(columns.length<1) return;
			String pk = columns[columns.length-1];//usually the last column is the autoIncrement id
			if(entity.get(pk)==null && !pkAnnotation.autoIncrement()) {
				// provide a new PK from the current max of the table
				String sql = "select "+addToKey+"+ifnull(max("+pk+"),0) as "+pk+"x from "+entity.getTable();
				String delim = " where ";
				// Walks from the second-to-last column down to the first, so conditions appear in
				// reverse key order; strings have quotes doubled and Dates keep only the date.
				for(int i = columns.length-2; i>=0; i--) {
					Object valor = entity.get(columns[i]);
					if(valor instanceof String) {valor="'"+((String)valor).replaceAll("'","''")+"'";}
					else if(valor instanceof Date) {valor="'"+Datetime.toStr_YYYY_MM_DD((Date)valor)+"'";}
					
					sql+=delim+"("+columns[i]+"="+valor+")";
					delim=" and ";
				}
				
				Object pkValue = this.getValue(sql);//check the max code consulting DB
				entity.set(pk,pkValue);
			}
		}
	}
	
	/**
	 * Turns each entry not starting with "_" into an equality test, or "is null" for null values,
	 * in map iteration order. For example, alias c with {name:"O'Neil", age:null} gives " where
	 * c.name='O''Neil' and c.age is null". It returns "" when no entry qualifies.
	 */
	public static String getWhere(Map<String,Object> entity, String tableAlias){
		String s;
		if(tableAlias==null) s = ""; else s=tableAlias+".";
		String result = "";
		String delim = " where ";
		Set<Map.Entry<String,Object>> entries = entity.entrySet();
		for(Map.Entry<String,Object> entry:entries){
			String key = entry.getKey();
			if(key.startsWith("_")) continue;//some characteristic fields internally used
			Object value = entry.getValue();
			result += delim+s+key;
			if(isNull(value)) {
				result +=" is null";
			}else{
				result += "="+getSqlValue(value);
			}
			delim = " and ";
		}
		return result;
	}
	
	public static boolean isNull(Object value) {
		return value==null || value==NULL;
	}
	
	private String getWherePK(Map<String,Object> entity, String alias){
		String s;
		if(alias==null) s = ""; else s=alias+".";
		PK pks = entity.getClass().getAnnotation(PK.class);
		if(pks==null) throw new RuntimeException("@PK is not present in "+entity.getClass().getName());
		
		String result = "";
		String delim = " where ";
		Set<Map.Entry<String,Object>> entries = entity.entrySet();
		for(String c:pks.columns()){
			Object value = entity.get(c);
			result += delim+s+c;
			if(isNull(value)) {
				throw new RuntimeException("@PK cannot be null: "+entity.getClass().getName()+" ["+c+"]");
			}
			result += "="+getSqlValue(value);
			delim = " and ";
		}
		return result;
	}
	
	/**
	 * Renders a SQL literal: null, numbers as is, Dates as yyyy-MM-dd when equal to their
	 * Datetime.trunc result and otherwise with the time, and strings in single quotes with
	 * embedded quotes doubled. Any other type throws.
	 */
	private static String getSqlValue(Object value){
		  if(value==null || Json.NULL.equals(value)) return "null";
		  if(value instanceof Number){
				return ""+value;
			  }else if(value instanceof Date){
				  Date d = Datetime.trunc((Date)value);
				  if(value.equals(d)) {	
					  synchronized(YYYYMMDD) { value = YYYYMMDD.format(value); }
					  }
				  else {
					  synchronized(YYYYMMDD_HHMMSS) { value = YYYYMMDD_HHMMSS.format(value); }
				  }
			}
			if(!(value instanceof String)) throw new RuntimeException("Type "+value.getClass().getName()+" not implemented");

			value=(((String)value).replaceAll("'","''"));
			return "'"+value+"'";
	}
		

	
	/**
	 * Needs a no-argument constructor on entityClass; any failure to create the instance becomes a
	 * RuntimeException.
	 */
	private T toEntity(Class<? extends Entity> entityClass, ResultSet rs) throws SQLException{
		T bean;
		try{
			bean = (T) entityClass.newInstance();
		}catch(Exception e){
			throw new RuntimeException("Could not instantiate "+entityClass.getName()+". Check if a default constructor exists");
		}
		loadEntity(rs,bean,true);
		return bean;
	}

	// load the TreeMap of POJO through a record of result set
	public static void loadEntity(ResultSet rs, Entity<?> entity, boolean avoidDuplicates) throws SQLException{
		ResultSetMetaData meta = rs.getMetaData();
		for(int i=1; i<=meta.getColumnCount(); i++){
			String column = meta.getColumnLabel(i);
			if(column==null || "".equals(column)){
				column = meta.getColumnName(i);
			}
			Object value = rs.getObject(i);
			if(value instanceof java.sql.Date){
				java.sql.Date d = (java.sql.Date)value;
				value = new Date(d.getTime());
				String s = rs.getString(i);
				if(!s.equals(value.toString())){
					//original text differs from the converted date, parse it as yyyy-MM-dd
					try{
						value = Datetime.toDate_YYYY_MM_DD(s);
					}catch(Exception e){
						// If the text cannot be parsed, the converted date is kept and the error
						// is only printed.
						System.out.println(s);
						e.printStackTrace();
					}
				}
			}else if(value instanceof Timestamp){
				Timestamp t = (Timestamp)value;
				value = new Date(t.getTime());
			}
			// With avoidDuplicates, a repeated label fills the key only while it is still null.
			// For example, with two id columns where the first is null and the second is 5, the
			// entity ends up with 5.
			if(!avoidDuplicates || entity.get(column.toLowerCase())==null) entity.set(column.toLowerCase(),value,false);
		}
		// Marks the entity as loaded, even when the row had no columns.
		entity.setExistsInDB(true);
	}
	
	private void loadKey(ResultSet rs, Entity<?> entity) throws SQLException{
		PK pks = entity.getClass().getAnnotation(PK.class);
		if(pks==null) throw new RuntimeException("@PK is not present in "+entity.getClass().getName());
		String []ss = pks.columns();
		if(ss.length>0){
			String c = ss[ss.length-1]; //nao deve conter a letra _
			Object value = rs.getObject(1);
			entity.set(c,(Object)value,false);
		}
	}

	/**
	 * executes an update, insert or delete
	 */
	
	public int execUpdate(String sql, Object  ... par) throws SQLException{
		Connection conn = DB.getThreadConnection();
		LOGGER.debug(getSemInterrogacao(sql,par));

		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
		if(par.length>0) {
			int i = 1;
			for(Object o:par) {
				if(o instanceof Date) {
					if(((Date)o).equals(Datetime.trunc((Date)o))) {
						pstmt.setObject(i++, Datetime.toStr_YYYY_MM_DD((Date)o));
					}else {
						pstmt.setObject(i++, o);
					}
				}else {
					pstmt.setObject(i++, o);
				}
			}
		}

		
		Date d = new Date();

		int result = pstmt.executeUpdate();
		long sec = Datetime.untilNowInSecond(d);
		if(sec>10) {LOGGER.warn("Too slow query 10s: "+sec+"s\n"+sql);lastSlowQuery10s=new Date();lastSlowQuerySeconds=sec;}
		else if(sec>2) {LOGGER.warn("Slow query 2s: "+sec+"s\n"+sql);lastSlowQuery2s=new Date();lastSlowQuerySeconds=sec;}
		
		return result;
		} finally {
			pstmt.close();
		}
	}
	
	/**
	 * Joins one column of each entity, with s0 before the first value, delim between values and s1
	 * after the last. For example, ids 4 and 9 with "(", ")" and "," give "(4,9)". An empty list
	 * returns "" without s0 or s1.
	 */
	public static String getString(List<? extends Entity> list, String column, String s0, String s1, String delim) {
		if(list.size()==0) return "";
		String result = "";
		String d = s0;
		for(Entity e:list) {
			result+=d+e.getString(column);
			d = delim;
		}
		return result+s1;
	}
	
	public static boolean slowQuery10sBefore(int seconds) {
		// Reads the shared field once, so the null check and the age check use the same value.
		// Returns false if no 10-second query has happened yet.
		Date lastSlowQuery10s = SqlDB.lastSlowQuery10s;
		if(lastSlowQuery10s==null) return false;
		return Datetime.untilNowInSecond(lastSlowQuery10s)<seconds;
	}
	
	public static boolean slowQuery2sBefore(int seconds) {
		Date lastSlowQuery2s = SqlDB.lastSlowQuery2s;
		if(lastSlowQuery2s==null) return false;
		return Datetime.untilNowInSecond(lastSlowQuery2s)<seconds;
	}
	/**
	 * Duration of the most recent slow statement in seconds, or 0 if there has been none since the
	 * class was loaded.
	 */
	public static long slowQuerySeconds() {
		return lastSlowQuerySeconds;
	}

}
