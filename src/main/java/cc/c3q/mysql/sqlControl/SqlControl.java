package cc.c3q.mysql.sqlControl;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;

/**
 * Some simple auxiliary functions for JDBC.
 */
@SuppressWarnings("resource")
public class SqlControl
{
	/**
	 * Rows per executeBatch call when massUpdate is called without a step size; must be positive,
	 * since zero makes the modulo in massUpdate throw ArithmeticException.
	 */
	public volatile int massUpdataStep = 200;
	/**
	 * Milliseconds the calling thread sleeps after any SQLException; 0 skips the sleep.
	 */
	public volatile int sleepAfterException = 1000;
	protected DataSource dataSource;
	/**
	 * The pool built from a properties file, which close shuts down; null for a handed-in DataSource.
	 */
	protected BasicDataSource pool;
	
	/**
	 * <h1>Connect sql with a properties file.</h1>
	 */
	public SqlControl(String configPath) throws Exception
	{
		Properties properties = new Properties();
		try(FileInputStream in = new FileInputStream(configPath))
		{
			properties.load(in);
		}
		dataSource = pool = BasicDataSourceFactory.createDataSource(properties);
	}
	
	/**
	 * <h1>Connect sql with a DataSource.</h1>
	 */
	public SqlControl(DataSource dataSource)
	{
		this.dataSource = dataSource;
	}
	
	/**
	 * <h1>Important Warning: </h1>
	 * Please close this connection actively.<br/>
	 * Or auto close in {@link #exec} etc.
	 */
	public Connection getConnection() throws SQLException
	{
		return dataSource.getConnection();
	}
	
	/**
	 * <h1>Use sql command to CRUD data.</h1>
	 */
	public SqlResult exec(String sql, Object... args)
	{
		SqlResult ret = new SqlResult();
		ret.sqlcmd = sql;
		Connection connection = null;
		PreparedStatement state = null;
		try
		{
			connection = getConnection();
			// Every statement asks for generated keys, so getAutoKeys can be called even for plain
			// SELECTs.
			state = connection.prepareStatement(sql
					,Statement.RETURN_GENERATED_KEYS
					);
			setArgs(state, args);
			long ms = System.currentTimeMillis();
			boolean result = state.execute();
			ret.sqlTime = System.currentTimeMillis() - ms;
			// Read before the result set is consumed; for a query this is -1 per JDBC, for DML it
			// is the affected row count.
			ret.rowCount = state.getUpdateCount();
			ret.autoKeys = getAutoKeys(state);
			ret.warning = state.getWarnings();
			// True only when the statement produced a result set; on updates headers and rows stay
			// null, so hasData() is false.
			if(result)
			{
				ResultSet set = state.getResultSet();
				ResultSetMetaData columns = set.getMetaData();
				int colCount = columns.getColumnCount();
				ret.headers = getHeaders(columns, colCount);
				ret.rows = getData(set, colCount);
			}
		}
		catch(SQLException e)
		{
			// SQL errors are stored in the result instead of thrown; callers must check exception
			// or call throwException().
			ret.exception = e;
			sleep(sleepAfterException);
		}
		finally
		{
			// Runs on every path, so the pooled connection is returned even when execute fails.
			cleanOnEnd(connection, state);
		}
		return ret;
	}
	
	/**
	 * <h1>Use sql command to CRUD bean's data.</h1>
	 * 
	 * @param <h1>sql :</h1>
	 *              The main sql.
	 * @param <h1>cls :</h1>
	 *              The bean Class.
	 */
	public <T> SqlResultBean<T> exec(String sql, Class<T> cls, Object... args)
		throws SqlReflectException
	{
		SqlResultBean<T> ret = new SqlResultBean<T>();
		ret.sqlcmd = sql;
		Connection connection = null;
		PreparedStatement state = null;
		try
		{
			connection = getConnection();
			state = connection.prepareStatement(sql
					,Statement.RETURN_GENERATED_KEYS
					);
			setArgs(state, args);
			long ms = System.currentTimeMillis();
			boolean result = state.execute();
			ret.sqlTime = System.currentTimeMillis() - ms;
			ret.rowCount = state.getUpdateCount();
			ret.autoKeys = getAutoKeys(state);
			ret.warning = state.getWarnings();
			if(result)
			{
				ResultSet set = state.getResultSet();
				ResultSetMetaData columns = set.getMetaData();
				int colCount = columns.getColumnCount();
				ret.headers = getHeaders(columns, colCount);
				ret.beans = getData(set, ret.headers, cls);
			}
		}
		catch(SQLException e)
		{
			ret.exception = e;
			sleep(sleepAfterException);
		}
		catch(ReflectiveOperationException e)
		{
			// Reflection failures are rethrown unchecked, unlike SQL failures, which are stored in
			// the result.
			throw new SqlReflectException(e);
		}
		finally
		{
			cleanOnEnd(connection, state);
		}
		return ret;
	}
	
	/**
	 * <h1>Use sql command to update a large amount of data.</h1>
	 * 
	 * @see #massUpdataStep
	 */
	public SQLException massUpdate(String sql, Object[][] args)
	{
		return massUpdate(sql, args, massUpdataStep);
	}
	
	/**
	 * <h1>Use sql command to update a large amount of data.</h1>
	 * 
	 * @param <h1>sql :</h1>
	 *              The main sql.
	 * @param <h1>args :</h1>
	 *              The arguments of each line.
	 * @param <h1>stepSize :</h1>
	 *              The step size of a batch.
	 *          
	 * @return A SQLException if execute failed.
	 */
	public SQLException massUpdate(String sql, Object[][] args, int stepSize)
	{
		SQLException ret = null;
		Connection connection = null;
		PreparedStatement state = null;
		try
		{
			connection = getConnection();
			state = connection.prepareStatement(sql);
			// Rows already flushed by executeBatch are not undone if a later batch fails, unless
			// the connection is outside auto-commit.
			for(int j = 0;j < args.length;++j)
			{
				setArgs(state, args[j]);
				state.addBatch();
				// The second test flushes the final partial batch; an empty args array runs no
				// batch at all.
				if((j + 1) % stepSize == 0 || j == args.length - 1)
				{
					state.executeBatch();
					state.clearBatch();
				}
			}
		}
		catch(SQLException e)
		{
			ret = e;
			sleep(sleepAfterException);
		}
		finally
		{
			cleanOnEnd(connection, state);
		}
		return ret;
	}
	
	/**
	 * <h1>Release the reference to the data source.</h1>
	 */
	public void close()
	{
		// A pool built from a properties file is shut down; a DataSource handed in is left to its
		// owner. Later calls fail with NullPointerException.
		if(pool != null)
		{
			try{
				pool.close();
			}catch(SQLException e){}
		}
		dataSource = null;
	}
	
	
	/**
	 * JDBC parameters are 1-based, hence i + 1; a null args array binds nothing.
	 */
	protected void setArgs(PreparedStatement state, Object[] args) throws SQLException
	{
		if(args == null)return ;
		for(int i = 0;i < args.length;++i)
		{
			Object arg = args[i];
			if(arg == null)
			{
				state.setNull(i + 1, Types.NULL);
			}
			// The driver would store a Character as a serialized object, not as text.
			else if(arg instanceof Character)state.setString(i + 1, arg.toString());
			else state.setObject(i + 1, arg);
		}
	}
	
	protected HashMap<String, Long> getAutoKeys(PreparedStatement state) throws SQLException
	{
		HashMap<String, Long> map = new HashMap<String, Long>();
		ResultSet keys = state.getGeneratedKeys();
		ResultSetMetaData cols = keys.getMetaData();
		int len = cols.getColumnCount();
		// Only the first generated-key row is read, so multi-row inserts report just one key per
		// column label.
		if(keys.next())
		{
			for(int i = 1;i <= len;++i)
			{
				map.put(cols.getColumnLabel(i), keys.getLong(i));
			}
		}
		return map;
	}
	
	/**
	 * Get the headers from a ResultSet.
	 */
	protected String[] getHeaders(ResultSetMetaData columns, int columnCount)
		throws SQLException
	{
		String[] headers = new String[columnCount];
		for(int i = 0;i < columnCount;++i)
		{
			// Labels honour SQL aliases, which is what bean field matching relies on.
			headers[i] = columns.getColumnLabel(i + 1);
		}
		return headers;
	}
	
	protected int getRowCount(ResultSet set) throws SQLException
	{
		return 8;
	}
	
	/**
	 * Get the data from a ResultSet. One row is one Object[].
	 */
	protected List<Object[]> getData(ResultSet set, int colCount)
		throws SQLException
	{
		LinkedList<Object[]> arr = new LinkedList<Object[]>();
		while(set.next())
		{
			Object[] row = new Object[colCount];
			for(int i = 0;i < colCount;++i)
			{
				row[i] = set.getObject(i + 1);
			}
			arr.add(row);
		}
		return arr;
	}
	
	/**
	 * Get the data from a ResultSet. One row is one bean.
	 */
	protected <T> List<T> getData(ResultSet set, String[] colNames, Class<T> cls)
		throws SQLException, ReflectiveOperationException
	{
		List<String> list = Arrays.asList(colNames);
		Field[] fields = new Field[colNames.length];
		Field[] acc = new Field[colNames.length];
		// Only fields declared directly on cls are matched, not inherited ones; unmatched columns
		// are ignored.
		for(Field field : cls.getDeclaredFields())
		{
			int i = list.indexOf(field.getName());
			if(i != -1)
			{
				// Fields made accessible here are recorded in acc so the finally block can restore
				// them.
				if(!field.isAccessible())
				{
					acc[i] = field;
					field.setAccessible(true);
				}
				fields[i] = field;
			}
		}
		LinkedList<T> arr = new LinkedList<T>();
		try
		{
			while(set.next())
			{
				// cls needs an accessible no-argument constructor.
				T t = cls.newInstance();
				for(int i = 0;i < fields.length;++i)
				{
					Field field = fields[i];
					if(field != null)saveData(t, field, set, i + 1);
				}
				arr.add(t);
			}
		}
		finally
		{
			for(Field field : acc)
				if(field != null)field.setAccessible(false);
		}
		return arr;
	}
	
	/**
	 * Store the value of column i into the field, converted to the field's type.
	 */
	protected void saveData(Object obj, Field field, ResultSet set, int i)
		throws SQLException, IllegalAccessException, IllegalArgumentException
	{
		Class<?> t = field.getType();
		if(!t.isPrimitive())
		{
			Object data = set.getObject(i);
			// A null column value is written as null, which only reference-typed fields accept.
			if(data == null)field.set(obj, null);
			else if(t == data.getClass())field.set(obj, data);
			else if(t == Short.class)field.set(obj, set.getShort(i));
			else if(t == Byte.class)field.set(obj, set.getByte(i));
			else if(t == Character.class)field.set(obj, set.getString(i).charAt(0));
			else field.set(obj, set.getObject(i,t));
		}
		else if(t == boolean.class)field.setBoolean(obj, set.getBoolean(i));
		else if(t == int.class)field.setInt(obj, set.getInt(i));
		else if(t == long.class)field.setLong(obj, set.getLong(i));
		else if(t == double.class)field.setDouble(obj, set.getDouble(i));
		else if(t == float.class)field.setFloat(obj, set.getFloat(i));
		else if(t == short.class)field.setShort(obj, set.getShort(i));
		else if(t == byte.class)field.setByte(obj, set.getByte(i));
		else if(t == char.class)field.setChar(obj, set.getString(i) == null ? 0 : set.getString(i).charAt(0));
		else if(t == void.class)return;
		else field.set(obj, set.getObject(i,t));
	}
	
	protected void sleep(long time)
	{
		// A time of 0 disables the pause; an interrupt ends the sleep early and is swallowed.
		if(time != 0)
		{
			try{
				Thread.sleep(time);
			}catch(InterruptedException e){}
		}
	}
	
	protected void cleanOnEnd(Connection connection, PreparedStatement state)
	{
		// Statement is closed before its connection; close errors are ignored so neither blocks
		// the other.
		if(state != null)
		{
			try{
				state.close();
			}catch(SQLException e){}
		}
		if(connection != null)
		{
			try{
				connection.close();
			}catch(SQLException e){}
		}
	}
}
