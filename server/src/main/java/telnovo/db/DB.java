/*
 * Gives the whole process static access to one JDBC DataSource, either a commons-dbcp2 pool built
 * by setDefault from driver, URL and credentials, or a container resource looked up by setJNDI. On
 * top of it, each thread gets at most one tracked connection: threadConnections holds it by thread
 * id, threadTime records when it was taken and threadTransactions names the method that opened a
 * transaction. A thread takes its connection with getThreadConnection, may open a transaction with
 * startTransaction, ends it by a commit or rollbackTransaction, and closeThreadConnection returns
 * the connection, rolling back anything still uncommitted. isOverloaded judges load from the
 * number of held connections and from SqlDB's slow-query checks.
 */
package telnovo.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.log4j.Logger;

import telnovo.db2.SqlDB;
import telnovo.util.Datetime;
import telnovo.util.Exceptions;

public class DB {
	
	/**
	 * Compared with the number of threads holding a connection; 151 or more counts as overloaded.
	 */
	private static final int OVERLOADED_THREAD_COUNT = 150;

	private static String driver;

	private static DataSource ds;

	private static String pass;

	private static String testQuery;

	private static String url;

	private static String user;
	
	public static final Logger LOGGER = Logger.getLogger(DB.class);
	
	/**
	 * Raised for each connection taken from the DataSource and lowered in closeThreadConnection.
	 */
	public static int count = 0;
	public static Date ultimaLimpeza = new Date();
	/**
	 * Ticket number for pool cleanups: each request takes the next value, and limpaPool skips a
	 * request whose ticket is older than the latest.
	 */
	private static int semaphoroLimpaPool = 0;
	
	public static Hashtable<Long, Connection> threadConnections = new Hashtable<Long, Connection>(); 
	public static Hashtable<Long, String> threadTransactions = new Hashtable<Long, String>(); 
	public static Hashtable<Long, Date> threadTime = new Hashtable<Long, Date>(); 

	/**
	 * Stores the settings and rebuilds the pool at once, so a second call replaces the pool in
	 * use.
	 */
	public static void setDefault(String driver, String url, String user, String pass, String testQuery) {
		DB.driver = driver;
		DB.url = url;
		DB.user = user;
		DB.pass = pass;
		DB.testQuery = testQuery;
		
		createDatasource();
	}

	public static void setJNDI(String name) throws NamingException {
			
        Context envContext = (Context) new InitialContext().lookup("java:/comp/env");
        ds = (DataSource) envContext.lookup(name);	
        
	}

	private static void createDatasource() {
		try
		{
		    // Loading the driver class lets it register with DriverManager; a missing driver is
		    // only printed and the pool is built anyway.
		    Class.forName(driver);
		}
		catch (ClassNotFoundException e)
		{
		    e.printStackTrace();
		}
		
		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(url, user, pass);
		PoolableConnectionFactory poolableConnectionFactory =
		        new PoolableConnectionFactory(connectionFactory, null);
		ObjectPool<PoolableConnection>connectionPool =
		        new GenericObjectPool<PoolableConnection>(poolableConnectionFactory);
		// The factory must know its pool so that connections it creates can be returned to that
		// pool.
		poolableConnectionFactory.setPool(connectionPool);
		PoolingDataSource<PoolableConnection> dataSource = new PoolingDataSource<PoolableConnection>(connectionPool);

		// The pool replaced is closed, or its idle connections would stay open: the connections
		// still lent end when they are given back.
		if (ds instanceof PoolingDataSource)
			try {
				((PoolingDataSource<?>) ds).close();
			} catch (Exception e) {
				LOGGER.warn("createDatasource", e);
			}
		ds = dataSource;
		
	}

	
	private static Connection getConnectionFromDatasource() throws SQLException {
		try {
			Date d = new Date();
			Connection result = ds.getConnection();
			if (result!=null){
				count++;
			}
			// Waiting more than one second logs a warning; a cleanup also runs if the last one was
			// over 300 seconds ago, so with the last cleanup 200 seconds back only the warning is
			// written.
			if (Datetime.untilNowInSecond(d)>1){
				LOGGER.warn("Demorou pra pegar conexão:  "+Datetime.untilNowInSecond(d)+"s - numero de threads:"+getThreadCount()+" ultimaLimpeza:"+ultimaLimpeza);
				
				if (Datetime.secondsUntilNow(ultimaLimpeza)>5*60){
					ultimaLimpeza = new Date();
					limpaPool(++semaphoroLimpaPool);
					
				}
			}
			
			// The thread's time zone is applied to the session; if the server rejects
			// America/Sao_Paulo, the alias Brazil/East is tried, and other failures are printed
			// while the connection is still returned.
			TimeZone tz = Datetime.getThreadTimezone();
			
			if (tz!=null){
				Statement stmt = result.createStatement();
				try{
					stmt.execute("SET SESSION time_zone = '"+tz.getID()+"'");
					stmt.close();
				}catch (Exception e) { 
					if (tz.getID().equals("America/Sao_Paulo")){
						stmt.execute("SET SESSION time_zone = 'Brazil/East'");
						stmt.close();
					}else{
						e.printStackTrace();
					}
				}
			}	
			
			// A pooled connection can come back with autocommit off; resetting it lets the other
			// methods read autocommit false as an open transaction on this thread.
			if (!result.getAutoCommit())
				result.setAutoCommit(true);
			
			return result;
		} catch (NullPointerException e) {
			throw new SQLException("Datasource não iniciado");
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException("DB error [" + url + " sql:" + testQuery + ","+e.getMessage()+"]", e);
		}
	}
	

	/**
	 * Synchronized, so queued calls run one by one; a caller holding ticket 3 while another
	 * already took 4 returns without cleaning.
	 */
	private static synchronized void limpaPool(int x) {
		if (x<semaphoroLimpaPool){
			LOGGER.warn("já limpou pool ["+x+","+semaphoroLimpaPool+"]: "+ultimaLimpeza);
			return;
		}
		
		try{
			
			if (ds!=null){
				try{
					// Only a Tomcat JDBC pool is swept for abandoned and idle connections; when
					// that library is absent, the lookup or the instanceof check fails and is
					// logged, not thrown.
					Class.forName("org.apache.tomcat.jdbc.pool.DataSource");
					if (ds instanceof org.apache.tomcat.jdbc.pool.DataSource){
						LOGGER.warn("limpando pool");
						((org.apache.tomcat.jdbc.pool.DataSource)ds).checkAbandoned();
						((org.apache.tomcat.jdbc.pool.DataSource)ds).checkIdle();
						LOGGER.warn("pool limpo");
					}
				}catch(Error e){
					LOGGER.warn(e.getMessage());
				}
			}
		}catch(Exception e){
			LOGGER.error("Erro limpando pool",e);
		}
		
	}
	
	@Deprecated
	public static Connection getConnection () throws SQLException {
		LOGGER.warn("DEPRECADO");
		return getConnectionFromDatasource();
	}

	/**
	 * Retorna uma conexão desta thread.
	 * @return
	 * @throws SQLException
	 */
	public static Connection getThreadConnection() throws SQLException{
		
		long threadId = Thread.currentThread().getId();
		
		Connection conn = threadConnections.get(threadId);
		// A connection closed elsewhere is replaced, and the transaction marker is dropped because
		// the new connection has none.
		if (conn==null || conn.isClosed()){
			if (conn!=null && conn.isClosed()){
				LOGGER.warn("Conexão estava fechada **********");
			}
			conn = getConnectionFromDatasource();
			threadConnections.put(threadId, conn);
			threadTime.put(threadId, new Date());
			threadTransactions.remove(threadId);
		}
		
		return conn;
		
	}

	/**
	 * Fecha a conexão desta thread, fazendo rollback se houver transação aberta.
	 */
	public static void closeThreadConnection() {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		if (conn!=null){
			count--;
			// The thread's entries are removed before closing, so even if closing fails its next
			// call gets a fresh connection.
			threadConnections.remove(threadId);
			threadTime.remove(threadId);
			threadTransactions.remove(threadId);
			try {

				try{
					// Autocommit off means a transaction was opened and never ended; it is rolled
					// back so the pool gets no uncommitted work.
					if (!conn.getAutoCommit()){
						LOGGER.warn("FAZENDO ROLLBACK DE CONEXAO FECHADA SEM COMMIT");
						conn.rollback();	
					}
				}catch (SQLException e){
					
					if (!"Connection has already been closed.".equalsIgnoreCase(e.getMessage()))
						LOGGER.error("Fechando Conexao 1",e);
				}catch (Exception e){
					LOGGER.error("Fechando Conexao 2",e);
				}
				
				conn.close();
			}catch (SQLException e){
				LOGGER.error("Fechando Conexao 3",e);
			}
		}
	}

	/**
	 * Inicia uma transação.
	 * @throws SQLException
	 */
	public static void startTransaction() throws SQLException {
		long threadId = Thread.currentThread().getId();
		// A nested call while a transaction is open changes nothing, leaving the outer method as
		// its owner.
		String methodname = threadTransactions.get(threadId);
		if (methodname!=null)
			return;

		// If method A starts a transaction and calls B, which calls startTransaction and then
		// commitTransactionIfStartedInThisMethod, B's commit is skipped because the recorded name
		// is A, and only A's commit takes effect.
		String callerMethod = Exceptions.getCallerMethod();
		
		Connection conn = getThreadConnection();
		if (conn==null)
			throw new SQLException("No connection to DB");
		conn.setAutoCommit(false);
		
		threadTransactions.put(threadId, callerMethod);
	}

	public static void commitTransactionIfStartedInThisMethod() throws SQLException {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		// No connection, or autocommit on, means no transaction is open and there is nothing to
		// commit.
		if (conn==null || conn.getAutoCommit())
			return;
		
		String callerMethod = Exceptions.getCallerMethod();
		
		String methodname = threadTransactions.get(threadId);
		
		if (!callerMethod.equals(methodname))
			return;

		conn.commit();
		conn.setAutoCommit(true);

		threadTransactions.remove(threadId);

	}

	
	/**
	 * Commits whatever transaction is open, whichever method started it.
	 */
	public static void commitTransactionAnyway() throws SQLException {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		if (conn==null || conn.getAutoCommit())
			return;
		
		conn.commit();
		conn.setAutoCommit(true);

		threadTransactions.remove(threadId);

	}

	/**
	 * A connection with an open transaction is kept so later calls on this thread continue it.
	 */
	public static void closeThreadConnectionIfNoTransaction() {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		try {
			if (conn==null || conn.getAutoCommit())
				closeThreadConnection();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	
	}

	public static void rollbackTransaction() {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		

		if (conn!=null){
			try {
				if (conn.getAutoCommit())
					return;
				
				conn.rollback();
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// The marker is removed even if the rollback threw.
			threadTransactions.remove(threadId);
		}
	
		
	}

	/**
	 * Retorna o Hashtable da relação entre as threads e o tempo alocado
	 * @return
	 */
	public static Hashtable<Long, Date> getThreadtime() {
		return threadTime;
	}



	/**
	 * Closes the pool according to its type; any other DataSource is only logged, and errors are
	 * printed, never thrown.
	 */
	public static void destroyPool() {
		LOGGER.warn("destroyPool----------------------------");
		try{
			if (ds!=null){
				if (ds instanceof org.apache.tomcat.jdbc.pool.DataSource){
					LOGGER.warn("FECHANDO o Pool TOMCAT **********************");
					((org.apache.tomcat.jdbc.pool.DataSource)ds).close(true);
					LOGGER.warn("FECHOU o Pool **************************");
				}else if (ds instanceof PoolingDataSource){
					LOGGER.warn("FECHANDO o Pool **************************");
					((PoolingDataSource) ds).close();
					LOGGER.warn("FECHOU o Pool **************************");
				}
				else{
					LOGGER.warn("POOL: "+ds.getClass().getName()+"  ++++++++++++++++++++++");
				}
			}else{
				LOGGER.warn("DB.ds null----------------------------");
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	public static int getThreadCount() {
		if (threadConnections==null)
			return -1;
		return threadConnections.size();
	}

	public static boolean isOverloaded() {
		// Checks run in order and the first hit returns true, so SqlDB is asked only when the
		// connection count is within the limit.
		if (getThreadCount()>OVERLOADED_THREAD_COUNT){
			LOGGER.warn("Overloaded Thread:"+getThreadCount());
			return true;
		}
		
		if (SqlDB.slowQuery10sBefore(60)){
			LOGGER.warn("Overloaded Slow 10s");
			return true;
		}
		
		if (SqlDB.slowQuery2sBefore(10)){
			LOGGER.warn("Overloaded Slow 2s");
			return true;
		}

		return false;
	}
}
