/*
 * Maps Bean subclasses to table rows over JDBC. It builds select, insert, update and delete
 * statements from a bean's columns and from its @PK, @Table, @WhereColumns and @AllColumns
 * annotations, runs them on the thread connection from DB, and copies result rows into new bean
 * instances. Each public entry point first sets the bean, beanClass, sql and pk fields. The
 * private getList or getUniqueBean then reads them: getPreparedStatement picks the query shape and
 * rsToBean fills the beans. Static caches remember which now and date functions the database
 * accepts, so date values can be written as SQL text.
 */
package telnovo.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.beans.AllColumns;
import telnovo.beans.Bean;
import telnovo.beans.PK;
import telnovo.beans.Table;
import telnovo.beans.WhereColumns;
import telnovo.server.util.Config;
import telnovo.util.Datetime;
import telnovo.util.MyException;
import telnovo.util.Str;

@SuppressWarnings("unchecked")
public class SQL<T extends Bean> {
	/**
	 * Sentinel meaning "no row limit"; getList checks for it so it neither presizes the result
	 * list nor sets a fetch size.
	 */
	private static final int INFINITE = 999999;
	/**
	 * Logs under the DB class category, so this class's messages appear alongside DB's.
	 */
	public static final Logger LOGGER = Logger.getLogger(DB.class);
	/**
	 * Name of the current-time function found by getNowString; it is static, so one probe serves
	 * every instance.
	 */
	private static String NOW_FUNCTION = null;
	/**
	 * Holds getDateFunction's result under the single key "x", shared by all instances.
	 */
	private static Hashtable<String, String> DATE_FUNCTION = new Hashtable<>();
	/**
	 * bean, beanClass, pk and sql are per-call inputs; each public method overwrites all of them
	 * before getList or getPreparedStatement reads them, so an instance carries only its latest
	 * call's state.
	 */
	private T bean;
	private Class<T> beanClass;
	private Object[] pk;

	private String sql;

	public SQL() {
	}

	public SQL(Connection externalConn) {
	}

	public String getTablename() throws MyException {
		if (beanClass == null)
			throw new MyException("No class defined.");
		String table = beanClass.getSimpleName();
		if (beanClass.isAnnotationPresent(Table.class)) {
			Table tableAnnotation = (Table) beanClass.getAnnotation(Table.class);
			table = tableAnnotation.name();
		}
		return table;
	}

	/**
	 * Filters by the bean's key when every key part is set, otherwise by its non-null columns; see
	 * getPreparedStatement.
	 */
	public List<T> getList(T bean) throws InstantiationException, IllegalAccessException, SQLException, MyException {
		beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		this.sql = null;
		this.pk = null;
		return getList(1, INFINITE);
	}

	/**
	 * The given sql is the base query, and the bean's values are joined into its where clause.
	 */
	public List<T> getList(T bean, String sql) throws InstantiationException, IllegalAccessException, SQLException,
			MyException {
		this.beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		this.sql = sql;
		this.pk = null;
		return getList(1, INFINITE);
	}

	public List<T> getList(Class<T> beanClass) throws InstantiationException, IllegalAccessException, SQLException,
			MyException {
		this.beanClass = beanClass;
		this.bean = null;
		this.sql = null;
		this.pk = null;
		return getList(1, INFINITE);
	}

	public List<T> getList(Class<T> beanClass, String sql, int initialRow, int maxRows) throws InstantiationException,
			IllegalAccessException, SQLException, MyException {
		this.beanClass = beanClass;
		this.sql = sql;
		this.bean = null;
		this.pk = null;
		return getList(initialRow, maxRows);
	}

	public List<T> getList(Class<T> beanClass, String sql) throws InstantiationException, IllegalAccessException,
			SQLException, MyException {
		this.beanClass = beanClass;
		this.sql = sql;
		this.bean = null;
		this.pk = null;
		return getList(1, INFINITE);
	}

	public List<T> getList(Class<T> beanClass, Object[] pk) throws InstantiationException, IllegalAccessException,
			SQLException, MyException {
		this.beanClass = beanClass;
		this.sql = null;
		this.bean = null;
		this.pk = pk;
		return getList(1, INFINITE);
	}

	/**
	 * Returns the first match or null; getList stops after one row.
	 */
	public T getUniqueBean(T bean) throws SQLException, InstantiationException, IllegalAccessException, MyException {
		this.bean = bean;
		beanClass = (Class<T>) bean.getClass();
		sql = null;
		pk = null;
		return getUniqueBean();
	}

	public T getUniqueBean(T bean, String sql) throws SQLException, InstantiationException,
			IllegalAccessException, MyException {
		this.bean = bean;
		beanClass = (Class<T>) bean.getClass();
		this.sql = sql;
		pk = null;
		return getUniqueBean();
	}

	public T getUniqueBean(Class<T> beanClass, int pk) throws SQLException, InstantiationException,
			IllegalAccessException, MyException {
		bean = null;
		this.beanClass = beanClass;
		sql = null;
		this.pk = new Integer[] { pk };
		return getUniqueBean();
	}

	public T getUniqueBean(Class<T> beanClass, Object[] pk) throws SQLException, InstantiationException,
			IllegalAccessException, MyException {
		bean = null;
		this.beanClass = beanClass;
		sql = null;
		this.pk = pk;
		return getUniqueBean();
	}

	public T getUniqueBean(Class<T> beanClass, String sql) throws SQLException, InstantiationException,
			IllegalAccessException, MyException {
		this.beanClass = beanClass;
		this.sql = sql;
		bean = null;
		pk = null;
		return getUniqueBean();
	}

	/**
	 * Asks getList for one row starting at row 1; an empty result maps to null.
	 */
	private T getUniqueBean() throws SQLException, InstantiationException, IllegalAccessException, MyException {
		List<T> list = getList(1, 1);
		if (list == null || list.size() == 0) {
			return null;
		} else {
			return list.get(0);
		}
	}

	/**
	 * Picks the query from the fields. Raw sql with no bean runs as given, and no bean with no key
	 * selects the whole table; otherwise it builds a key lookup or a filter on the bean's columns.
	 * The final text stays in the sql field, where the slow-query warnings read it.
	 */
	private PreparedStatement getPreparedStatement(Connection conn) throws SQLException, MyException {
		if (sql != null && bean == null) {
			LOGGER.debug(sql);
			return conn.prepareStatement(sql);
		} else if (bean == null && pk == null) {
			sql = "select * from " + getTablename();
			return conn.prepareStatement(sql);
		}
		if (bean != null && pk == null) {
			// a chave só é usada se nenhuma de suas partes for nula
			Object key = bean.getKey();
			if (key != null) {
				if (key instanceof Object[]) {
					Object keys[] = (Object[]) key;
					boolean flagTemNull = false;
					for (int i = keys.length - 1; i >= 0; i--) {
						if (keys[i] == null) {
							flagTemNull = true;
							break;
						}
					}
					if (flagTemNull == false)
						pk = (Object[]) keys;
				} else
					pk = new Object[] { key };
			}
		}
		// Example: @PK(columns={"a","b"}) with pk = {5} gives "select * from T  where (a=?)" with
		// 5 bound; pk values beyond the column count are ignored.
		if (pk != null) {
			if (!beanClass.isAnnotationPresent(PK.class)) {
				throw new MyException("No @PK definition in " + beanClass.getName());
			}
			String select = sql, where = "", delim = " where ", groupOrderBy = "";
			if (sql == null) {
				sql = "select * from " + getTablename();
				select = sql;
			}
			PK pkAnnot = (PK) beanClass.getAnnotation(PK.class);
			String[] columns = pkAnnot.columns();
			if (columns.length == 0) {
				throw new RuntimeException("@PK in class '" + beanClass.getCanonicalName()
						+ "' must contain at least one column.");
			}

			// Stops at the shorter of the two arrays, so the key may name fewer columns than @PK.
			for (int i = 0; i < columns.length; i++) {
				if (i >= pk.length)
					break;
				where += delim + "(" + columns[i] + "=?)";
				delim = " and ";
			}
			sql = select + " " + where + " " + groupOrderBy;
			PreparedStatement pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < columns.length; i++) {
				if (i >= pk.length)
					break;
				pstmt.setObject(i + 1, pk[i]);
			}
			debug(sql);
			return pstmt;
		} else if (bean != null) {
			String select = sql, where = "", delim = " where ", groupOrderBy = "";
			if (sql == null) {
				sql = "select * from " + getTablename();
				select = sql;
			}
			// Splits the base query into select, where and trailing group/order parts so bean
			// conditions can join its where; only lowercase keywords are found.
			int w = sql.indexOf("where");
			int g = sql.lastIndexOf("group by");
			int o = sql.lastIndexOf("order by");

			// Example: "select * from t where a=1 order by b" yields groupOrderBy "order by b",
			// then where "where a=1 " and select "select * from t ", so bean conditions follow
			// with " and ".
			if (o != -1 && (g == -1 || (o < g))) {
				// tem o order by no final
				groupOrderBy = select.substring(o);
				select = select.substring(0, o);
			} else if (g != -1 && (w == -1 || (g > w))) {
				// tem o group by no final
				groupOrderBy = select.substring(g);
				select = select.substring(0, g);
			}
			if (w != -1) {
				// tem o where no final
				where = select.substring(w);
				select = select.substring(0, w);
				delim = " and ";
			}

			String whereColumns = null;
			int i = 0;
			String columns = null;
			// @WhereColumns limits which bean columns may filter; its text is matched by
			// case-insensitive substring.
			if (beanClass.isAnnotationPresent(WhereColumns.class)) {
				WhereColumns a = (WhereColumns) beanClass.getAnnotation(WhereColumns.class);
				whereColumns = a.value();
			}
			List<Object> params = new ArrayList<Object>();
			for (Iterator<String> it = bean.getColunns().iterator(); it.hasNext();) {
				String column = (String) it.next();
				// Columns starting with an underscore never become conditions.
				if (column.startsWith("_")) {
					continue;
				}
				if (i == 0 || columns.toLowerCase().contains(column.toLowerCase())) {
					if (whereColumns != null && !whereColumns.toLowerCase().contains(column.toLowerCase())) {
						continue;
					}
					Object value = bean.get(column);
					// A null value adds no condition, so a bean with every value null returns
					// every row of the base query.
					if (value != null) {
						where += delim + "(" + column + "=?)";
						delim = " and ";
						params.add(value);
					}
				}
			}
			sql = select + " " + where + " " + groupOrderBy;
			PreparedStatement pstmt = conn.prepareStatement(sql);
			for (int j = 0; j < params.size(); j++) {
				pstmt.setObject(j + 1, params.get(j));
			}
			debug(sql);
			return pstmt;
		}
		throw new MyException("Could not define SQL for " + beanClass);
	}

	/**
	 * Pages on the client: it skips the first initialRow-1 rows, then builds up to maxRows beans.
	 * Example: initialRow 3 and maxRows 2 keep rows 3 and 4.
	 */
	private List<T> getList(int initialRow, int maxRows) throws SQLException, InstantiationException,
			IllegalAccessException, MyException {
		List<T> result;
		try {
			Connection conn = DB.getThreadConnection();
			if (maxRows == INFINITE)
				result = new ArrayList<T>();
			else
				result = new ArrayList<T>(maxRows);
			PreparedStatement pstmt = getPreparedStatement(conn);

			if (maxRows > 0 && maxRows != INFINITE) {
				// Fetch-size hint with two rows of slack over the requested page.
				pstmt.setFetchSize(maxRows + 2);
			}

			Date d = new Date();
			ResultSet rs = pstmt.executeQuery();
			// Queries that take more than 2 elapsed seconds are logged as warnings.
			long sec = Datetime.untilNowInSecond(d);
			if (sec > 10) {
				LOGGER.warn("Too slow query: " + sec + "s\n" + sql);
			} else if (sec > 2) {
				LOGGER.warn("Too slow query: " + sec + "s\n" + sql);
			}

			int count = 0;
			while (rs.next() && count < maxRows) {
				if (initialRow > 1) {
					initialRow--;
				} else {
					T bean = rsToBean(rs);
					result.add(bean);
					count++;
				}
			}
			pstmt.close();

		} finally {
			// Runs even when preparing or reading fails, so the thread connection is released on
			// every path.
			DB.closeThreadConnection();
		}
		return result;
	}

	/**
	 * Builds a new instance through the no-arg constructor and copies every result column into it.
	 */
	private T rsToBean(ResultSet rs) throws InstantiationException, IllegalAccessException, SQLException {
		T bean = beanClass.newInstance();

		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			// Prefers the column label, so "as" aliases become the bean's column names.
			String column = meta.getColumnLabel(i);
			if (column == null || "".equals(column))
				column = meta.getColumnName(i);
			Object value = rs.getObject(i);
			// JDBC date and timestamp values are stored as java.util.Date.
			if (value instanceof java.sql.Date) {
				java.sql.Date d = (java.sql.Date) value;
				value = new Date(d.getTime());
				// When the driver's text form differs from the converted date's text, the text is
				// reparsed as YYYY-MM-DD; if that parse fails, the converted value is kept and the
				// error is printed.
				String s = rs.getString(i);
				if (!s.equals(value.toString())) {
					// Erro na data do banco de dados, utilizar a expressão
					// abaixo
					// [:<DB>]STR_TO_DATE([:<DB>]DATE_FORMAT(dtcadastro,'%Y-%d-%m'),'%d-%m-%Y') as
					// dtcadastro,
					try {
						value = Datetime.toDate_YYYY_MM_DD(s);
					} catch (Exception e1) {
						System.out.println(s);
						e1.printStackTrace();
					}
				}
			} else if (value instanceof Timestamp) {
				Timestamp t = (Timestamp) value;
				value = new Date(t.getTime());
			}
			// A column that already holds a value is not overwritten, so with repeated labels an
			// earlier non-null value stays.
			if (bean.get(column) == null) {
				bean.setNoUpdate(column, value);
			}
		}
		// Marks the bean as loaded, so callers can tell a fetched row from a new object.
		bean.setExistsInDB(true);
		return bean;
	}

	public int getIntValue(String sql) throws SQLException {
		return Str.strToInt("" + getValue(sql));
	}

	public double getDoubleValue(String sql) throws SQLException {
		return Str.strToDouble("" + getValue(sql));
	}

	/**
	 * Returns the first column of the first row, or null when there is no row; extra columns or
	 * rows are only reported on standard error.
	 */
	public Object getValue(String sql) throws SQLException {
		this.sql = sql;
		Object result;
		try {
			Connection conn = DB.getThreadConnection();
			PreparedStatement pstmt = conn.prepareStatement(sql);

			Date d = new Date();
			ResultSet rs = pstmt.executeQuery();
			long sec = Datetime.untilNowInSecond(d);
			if (sec > 10) {
				LOGGER.warn("Too slow query: " + sec + "s\n" + sql);
			} else if (sec > 2) {
				LOGGER.warn("Too slow query: " + sec + "s\n" + sql);
			}
			if (!rs.next()) {
				return null;
			}
			ResultSetMetaData meta = rs.getMetaData();
			if (meta.getColumnCount() != 1) {
				System.err.println("Returning columns greater than 1 [" + sql + "]");
			}
			result = rs.getObject(1);
			if (rs.next()) {
				System.err.println("Not unique Record [" + sql + "]");
			}
			pstmt.close();
		} finally {
			DB.closeThreadConnection();
		}
		return result;
	}

	/**
	 * Only SQLException and MyException become false; runtime exceptions still propagate.
	 */
	public boolean insertNoException(T bean) {
		try {
			insert(bean);
			return true;
		} catch (SQLException | MyException e) {
			return false;
		}
	}

	public void insert(T bean) throws SQLException, MyException {
		String delim = "";
		beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		sql = null;
		pk = null;
		String[] columnsToSave = null;
		if (beanClass.isAnnotationPresent(AllColumns.class)) {
			AllColumns a = (AllColumns) beanClass.getAnnotation(AllColumns.class);
			columnsToSave = a.columns();
		}
		Connection conn = null;
		try {
			String table = getTablename();
			if (bean.getClass().isAnnotationPresent(PK.class)) {
				PK pk = (PK) bean.getClass().getAnnotation(PK.class);
				String[] columns = pk.columns();
				if (columns.length > 0) {
					String pkXX = columns[columns.length - 1];
					// Gera um número sequencial para a última coluna da chave
					// primária, de acordo com as demais colunas da chave
					// composta.
					if (bean.get(pkXX) == null) {
						// Example: @PK(columns={"company","seq"}) with company 7 and seq null runs
						// "select 1+ifnull(max(seq),0) as seqx from T where (company=7)" and
						// stores the result in seq, which is 1 for an empty group; the other key
						// parts go into the text through getInt.
						String sql = "select 1+ifnull(max(" + pkXX + "),0) as " + pkXX + "x from " + table;
						String delim1 = " where ";
						for (int i = columns.length - 2; i >= 0; i--) {
							sql += delim1 + "(" + columns[i] + "=" + bean.getInt(columns[i]) + ")";
							delim1 = " and ";
						}
						// getValue releases the thread connection when it finishes; the insert
						// takes it again further down.
						Object pkValue = new SQL<>(conn).getValue(sql);
						bean.set(pkXX, pkValue);
					}
				}
			}
			sql = "insert into " + table;
			String columns = "", values = "";
			int i = 0;
			String dbColumns = null;
			List<Object> params = new ArrayList<Object>();
			for (Iterator<String> it = bean.getColunns().iterator(); it.hasNext();) {
				String column = (String) it.next();
				if (i == 0 || dbColumns.toLowerCase().contains(column.toLowerCase())) {
					if (column.startsWith("_")) {
						continue;
					}
					Object value = bean.get(column);
					if (value == null)
						continue;
					if (columnsToSave != null) {
						boolean flag = false;
						for (int cc = 0; cc < columnsToSave.length; cc++) {
							if (column.equalsIgnoreCase(columnsToSave[cc])) {
								flag = true;
								break;
							}
						}
						if (flag == false) {
							// coluna não está na lista de colunas para serem
							// salvas
							continue;
						}
					}
					columns += delim + column;
					if (value == "now()") {
						values += delim + value;
					} else {
						// Each other value is bound as a parameter, in the same order it was added
						// to params.
						values += delim + "?";
						params.add(value);
					}
					delim = ",";
				}
			}
			sql += " (" + columns + ") values (" + values + ")";
			conn = DB.getThreadConnection();
			PreparedStatement pstmt = conn.prepareStatement(sql);
			for (int j = 0; j < params.size(); j++) {
				pstmt.setObject(j + 1, params.get(j));
			}
			debug(sql + " " + bean);
			pstmt.executeUpdate();
			// The bean is flagged as stored before the commit, and the commit happens here only
			// when auto-commit is off.
			bean.setExistsInDB(true);
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			pstmt.close();
		} finally {
			DB.closeThreadConnection();
		}
	}

	public void delete(T bean) throws SQLException, MyException {
		beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		this.sql = null;
		pk = null;
		try {
			Connection conn = DB.getThreadConnection();
			String table = getTablename();
			if (bean.getClass().isAnnotationPresent(PK.class)) {
				PK pk = (PK) bean.getClass().getAnnotation(PK.class);
				String[] columns = pk.columns();
				if (columns.length == 0)
					throw new MyException("Anotation @PK with no column");
				sql = "delete from " + table;
				String delim = " where ";
				for (int i = 0; i < columns.length; i++) {
					if (bean.get(columns[i]) == null)
						throw new MyException("Column " + columns[i] + " from PK cannot be null");
					sql += delim + "(" + columns[i] + "=" + bean.getInt(columns[i]) + ")";
					delim = " and ";
				}
			} else {
				throw new MyException("Anotation @PK not present");
			}

			PreparedStatement pstmt = conn.prepareStatement(sql);
			debug(sql + " " + bean);
			pstmt.executeUpdate();
			// After the delete succeeds, the bean is marked as absent from the database.
			bean.setExistsInDB(false);
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			pstmt.close();
		} finally {
			DB.closeThreadConnection();
		}
	}

	/**
	 * Runs all the statements inside one DB transaction; on SQLException it rolls back and
	 * rethrows.
	 */
	public void exec(String[] s) throws SQLException, MyException {
		beanClass = null;
		bean = null;
		this.sql = null;
		pk = null;
		try {
			Connection conn = DB.getThreadConnection();
			DB.startTransaction();
			for (String sql : s) {
				PreparedStatement pstmt = conn.prepareStatement(sql);
				pstmt.executeUpdate();
				pstmt.close();
			}
			DB.commitTransactionIfStartedInThisMethod();
		} catch (SQLException e) {
			DB.rollbackTransaction();
			throw e;
		} finally {
			DB.closeThreadConnection();
		}
	}

	/**
	 * Runs one update statement and commits when auto-commit is off.
	 */
	public void exec(String sql) throws SQLException, MyException {
		beanClass = null;
		bean = null;
		this.sql = sql;
		pk = null;
		try {
			Connection conn = DB.getThreadConnection();
			PreparedStatement pstmt = conn.prepareStatement(sql);
			pstmt.executeUpdate();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			pstmt.close();
		} finally {
			DB.closeThreadConnection();
		}
	}

	private static void debug(Object obj) {
		Config.debug(SQL.class, Config.DEBUG_ALL, obj);
	}

	private static void debug(int level, Object obj) {
		Config.debug(SQL.class, level, obj);
	}

	/**
	 * Runs arbitrary sql mapped onto plain Bean and returns one column of the first row, or null
	 * when there is no row.
	 */
	public static Object get(String sql, String column) throws InstantiationException, IllegalAccessException,
			SQLException, MyException {
		SQL<Bean> sqlObject = new SQL<Bean>();
		List<Bean> l = sqlObject.getList(Bean.class, sql);
		if (l.size() == 0)
			return null;
		return l.get(0).get(column);
	}

	/**
	 * Works like get but returns the whole first row.
	 */
	public static Bean getBean(String sql) throws InstantiationException, IllegalAccessException, SQLException,
			MyException {
		SQL<Bean> sqlObject = new SQL<Bean>();
		List<Bean> l = sqlObject.getList(Bean.class, sql);
		if (l.size() == 0)
			return null;
		return l.get(0);
	}

	public void update(T bean) throws SQLException, MyException {
		update(bean, null);
	}

	private void update(T bean, String[] columnsToSave) throws SQLException, MyException {
		String delim = "";
		beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		sql = null;
		pk = null;
		// A bean with no pending changes returns without touching the database.
		if (bean.isUpdated() == false) {
			String s = bean.toString();
			if (s.length() > 100) {
				s = s.substring(0, 100) + "...]";
			}
			return;
		}
		try {
			Connection conn = DB.getThreadConnection();
			String table = getTablename();
			String where = "", delim1 = " ", pks = "";
			String pk = "";
			List<Object> pkParams = new ArrayList<Object>();
			if (bean.getClass().isAnnotationPresent(PK.class)) {
				PK pkAnnot = (PK) bean.getClass().getAnnotation(PK.class);
				String[] pkColumns = pkAnnot.columns();
				if (pkColumns.length > 0) {
					// Each key column becomes "col=?" and its value goes into pkParams; a null key
					// part stops the update with MyException.
					for (int i = 0; i < pkColumns.length; i++) {
						pk = pkColumns[i];
						if (bean.get(pk) == null)
							throw new MyException("Primary Key [" + pk + "] = 'null'");
						where += delim1 + pk + "=?";
						pkParams.add(bean.get(pk));
						delim1 = " and ";
						// Key names are wrapped in pipes so the membership test matches whole
						// names: with pks "|id|", a column "userid" is not taken for a key.
						pks += "|" + pk + "|";
					}
				}
			} else {
				throw new MyException(
						"import telnovo.beans.PK;\n\nAnotation @PK(columns = {\"<column0>,...,<columnN>\"})\n\n is not present on class");
			}
			sql = "update " + table;
			String columns = "";
			int i = 0;
			String dbColumns = null;
			if (beanClass.isAnnotationPresent(AllColumns.class)) {
				AllColumns a = (AllColumns) beanClass.getAnnotation(AllColumns.class);
				columnsToSave = a.columns();
			}
			List<Object> params = new ArrayList<Object>();
			// Key columns are skipped, so the set clause never rewrites the key that the where
			// clause uses.
			for (Iterator<String> it = bean.getUpdatedColunns().iterator(); it.hasNext();) {
				String column = (String) it.next();
				if (i != 0 && !dbColumns.toLowerCase().contains(column.toLowerCase())) {
					continue;
				} else if (pks.toLowerCase().contains("|" + column.toLowerCase() + "|")) {
					continue;
				} else if (column.startsWith("_")) {
					continue;
				}
				Object value = bean.get(column);
				if (columnsToSave != null) {
					boolean flag = false;
					for (int cc = 0; cc < columnsToSave.length; cc++) {
						if (column.equalsIgnoreCase(columnsToSave[cc])) {
							flag = true;
							break;
						}
					}
					if (flag == false) {
						// coluna não está na lista de colunas para serem
						// salvas
						continue;
					}
				}
				if (value == "now()") {
					columns += delim + column + "=" + value;
				} else if (value == null) {
					// A cleared value writes a literal null instead of binding a parameter.
					columns += delim + column + "=null";
				} else {
					columns += delim + column + "=?";
					params.add(value);
				}
				delim = ",";
			}

			sql += " set " + columns + " where " + where;
			PreparedStatement pstmt = conn.prepareStatement(sql);
			// Example: "update t set x=?,y=? where id=?" binds x and y at 1 and 2, then id at 3.
			for (int j = 0; j < params.size(); j++) {
				pstmt.setObject(j + 1, params.get(j));
			}
			// os parâmetros da chave primária vêm depois dos valores do set
			for (int j = 0; j < pkParams.size(); j++) {
				pstmt.setObject(params.size() + j + 1, pkParams.get(j));
			}
			// The parameter list is cut to 100 characters for the debug log.
			String s = params.toString();
			if (s.length() > 100) {
				s = s.substring(0, 100) + "...]";
			}
			LOGGER.debug(sql + " " + s);
			Date d = new Date();
			pstmt.executeUpdate();
			long sec = Datetime.untilNowInSecond(d);
			if (sec > 10) {
				LOGGER.warn("Too slow query: " + sec + "s\n" + sql);
			} else if (sec > 2) {
				LOGGER.warn("Too slow query: " + sec + "s\n" + sql);
			}
			bean.setExistsInDB(true);
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			// Change tracking resets only after the statement and commit succeed, so a failed
			// update leaves the bean marked as updated.
			bean.clearUpdated();
			pstmt.close();
		} finally {
			DB.closeThreadConnection();
		}
	}

	/**
	 * Tries GETDATE() first, then NOW(), and caches whichever runs; if both fail the exception
	 * propagates and nothing is cached.
	 */
	public String getNowString() throws Exception {
		if (NOW_FUNCTION != null) {
			return NOW_FUNCTION;
		}
		try {
			Connection conn = DB.getThreadConnection();
			// Testar SQL SERVER
			String f = "GETDATE()";
			try {
				sql = "select " + f;
				PreparedStatement pstmt = conn.prepareStatement(sql);
				pstmt.executeQuery();
			} catch (Exception e1) {
				// MYSQL
				f = "NOW()";
				sql = "select " + f;
				PreparedStatement pstmt = conn.prepareStatement(sql);
				pstmt.executeQuery();
			}
			NOW_FUNCTION = f;
		} finally {
			DB.closeThreadConnection();
		}
		return NOW_FUNCTION;
	}

	/**
	 * Tries CONVERT, STR_TO_DATE and FORMAT in turn and falls back to "ODBC" when none runs; the
	 * answer is cached for all instances. The probes also overwrite the sql field.
	 */
	public String getDateFunction() throws Exception {
		String f = DATE_FUNCTION.get("x");
		if (f != null) {
			return f;
		}
		try {
			Connection conn = DB.getThreadConnection();
			// Testar SQL SERVER
			try {
				sql = "SELECT CONVERT(DATETIME, '2014-02-20', 20) AS X";
				PreparedStatement pstmt = conn.prepareStatement(sql);
				pstmt.executeQuery();
				f = "CONVERT";
			} catch (Exception e1) {
				// MYSQL
				try {
					sql = "SELECT STR_TO_DATE('2014-02-20', '%Y-%m-%d') AS X";
					PreparedStatement pstmt = conn.prepareStatement(sql);
					pstmt.executeQuery();
					f = "STR_TO_DATE";
				} catch (Exception e2) {
					try {
						sql = "SELECT FORMAT('2014-02-20', 'yyyy-mm-dd') AS X";
						PreparedStatement pstmt = conn.prepareStatement(sql);
						pstmt.executeQuery();
						f = "FORMAT";
					} catch (Exception e3) {
						f = "ODBC";
					}
				}
			}
		} finally {
			DB.closeThreadConnection();
		}
		DATE_FUNCTION.put("x", f);
		return f;
	}

	/**
	 * Builds a date literal as SQL text for the detected dialect; a null date yields the word null
	 * so it can go straight into a statement. Example under STR_TO_DATE for a date that formats as
	 * 2014-02-20: "STR_TO_DATE('2014-02-20', '%Y-%m-%d')".
	 */
	public String getSqlDateExpression(Date d) throws Exception {
		String f = getDateFunction();
		// The value passes through Datetime.trunc before formatting; if that gives null, the
		// method returns "null".
		Date date = Datetime.trunc(d);
		getDateFunction();
		if (date == null) {
			return "null";
		}
		String result = "'" + Datetime.toStr_YYYY_MM_DD(date) + "'";
		if ("STR_TO_DATE".equalsIgnoreCase(f)) {
			// MYSQL
			result = "STR_TO_DATE('" + Datetime.toStr_YYYY_MM_DD(date) + "', '%Y-%m-%d')";
		} else if ("CONVERT".equalsIgnoreCase(f)) {
			// SQLSERVER
			result = "CONVERT(DATETIME, '" + Datetime.toStr_YYYY_MM_DD(date) + "', 21)";
		} else if ("FORMAT".equalsIgnoreCase(f)) {
			result = "FORMAT('" + Datetime.toStr_YYYY_MM_DD(date) + "', 'yyyy-mm-dd')";
		} else if ("ODBC".equalsIgnoreCase(f)) {
			// ODBC
			result = "'" + Datetime.toStr_YYYY_MM_DD(date) + "'";
		}
		return result;
	}

	/**
	 * Works like getSqlDateExpression with the time included; there is no STR_TO_DATE case, so
	 * that dialect gets the plain quoted text.
	 */
	public String getSqlDatetimeExpression(Date d) throws Exception {
		String f = getDateFunction();
		getDateFunction();
		if (d == null) {
			return "null";
		}
		String result = "'" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS_SSS(d) + "'";
		if ("CONVERT".equalsIgnoreCase(f)) {
			// SQLSERVER
			result = "CONVERT(DATETIME, '" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS_SSS(d) + "', 21)";
		} else if ("FORMAT".equalsIgnoreCase(f)) {
			// FORMAT gets text without milliseconds, to match its pattern.
			result = "FORMAT('" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d) + "', 'yyyy-mm-dd hh:nn:ss')";
		} else if ("ODBC".equalsIgnoreCase(f)) {
			// ODBC
			result = "'" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS_SSS(d) + "'";
		}
		return result;
	}

}
