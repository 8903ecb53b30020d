/*
 * Holds the outcome of one SQL execution in public fields: the command, update count, timing,
 * generated keys, column labels, rows as Object[] in label order, and any warning or exception.
 * The reshaping methods each check hasData first and return null when it is false, for example
 * after a failure or when no result set was stored. They then find a column by exact label in
 * headers and walk the rows once. A label missing from headers throws IllegalArgumentException
 * instead of returning null.
 */
package cc.c3q.mysql.sqlControl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SqlResult
{
	public String sqlcmd = null;
	/**
	 * Stays -2 unless filled in; a JDBC update count of -1 means a result set came back, so the
	 * two values stay distinct.
	 */
	public int rowCount = -2;
	public long sqlTime = -1;
	public Map<String, Long> autoKeys = null;
	public String[] headers = null;
	public List<Object[]> rows = null;
	public SQLWarning warning = null;
	public SQLException exception = null;
	
	/**
	 * A Object[] of values in one column.
	 */
	public Object[] toArray(String valcol)
		throws IllegalArgumentException
	{
		if(!hasData())return null;
		
		// indexOf is case-sensitive and takes the first of duplicate labels; with headers {id,
		// name}, valcol "name" gives k = 1.
		int k = Arrays.asList(headers).indexOf(valcol);
		if(k == -1)throw new IllegalArgumentException("Keycol Not Found");
		int p = 0;
		Object[] ret = new Object[rows.size()];
		for(Object[] row : rows)ret[p++] = row[k];
		return ret;
	}
	
	/**
	 * A Set of values in one column.
	 */
	public Set<Object> toKey(String keycol)
	{
		if(!hasData())return null;
		
		int k = Arrays.asList(headers).indexOf(keycol);
		if(k == -1)throw new IllegalArgumentException("Keycol Not Found");
		// Duplicate cells collapse, so the set can hold fewer entries than there are rows; a null
		// cell adds a single null element.
		HashSet<Object> ret = new HashSet<Object>(2*rows.size());
		for(Object[] row : rows)ret.add(row[k]);
		return ret;
	}
	
	/**
	 * Maps each distinct key-column value to the one given value; duplicate keys just overwrite it
	 * with the same value.
	 */
	public Map<Object,Object> toKey(String keycol, Object value)
		throws IllegalArgumentException
	{
		if(!hasData())return null;
		
		int k = Arrays.asList(headers).indexOf(keycol);
		if(k == -1)throw new IllegalArgumentException("Keycol Not Found");
		HashMap<Object,Object> ret = new HashMap<Object,Object>(2*rows.size());
		for(Object[] row : rows)ret.put(row[k], value);
		return ret;
	}
	
	public Map<Object,Object> toKeyValue(String keycol, String valcol)
		throws IllegalArgumentException
	{
		if(!hasData())return null;
		
		List<String> list = Arrays.asList(headers);
		int k1 = list.indexOf(keycol);
		int k2 = list.indexOf(valcol);
		if(k1 == -1)throw new IllegalArgumentException("Keycol Not Found");
		if(k2 == -1)throw new IllegalArgumentException("Valcol Not Found");
		HashMap<Object,Object> ret = new HashMap<Object,Object>(2*rows.size());
		for(Object[] row : rows)
		{
			// Later rows win for duplicate keys: rows (1,a) and (1,b) give {1=b}.
			ret.put(row[k1], row[k2]);
		}
		return ret;
	}
	
	public Map<Object,List<Object>> toKeyArray(String keycol, String valcol)
		throws IllegalArgumentException
	{
		if(!hasData())return null;
		
		List<String> hlist = Arrays.asList(headers);
		int k1 = hlist.indexOf(keycol);
		int k2 = hlist.indexOf(valcol);
		if(k1 == -1)throw new IllegalArgumentException("Keycol Not Found");
		if(k2 == -1)throw new IllegalArgumentException("Valcol Not Found");
		HashMap<Object,List<Object>> ret =  new HashMap<Object,List<Object>>(2*rows.size());
		for(Object[] row : rows)
		{
			Object key = row[k1];
			Object val = row[k2];
			// Values are grouped per key in row order: rows (1,a), (1,b), (2,c) give {1=[a,b],
			// 2=[c]}.
			List<Object> list = ret.get(key);
			if(list == null)
			{
				list = new ArrayList<Object>();
				ret.put(key, list);
			}
			list.add(val);
		}
		return ret;
	}
	
	public <T> List<T> toBeans(Class<T> cls)
		throws IllegalArgumentException, SecurityException
	{
		if(!hasData())return null;
		
		List<String> list = Arrays.asList(headers);
		Field[] fields = new Field[headers.length];
		Field[] acc = new Field[headers.length];
		// Only fields declared on cls itself are matched by name to column labels. Fields opened
		// here are recorded in acc so the finally block can close them again.
		for(Field field : cls.getDeclaredFields())
		{
			int i = list.indexOf(field.getName());
			if(i != -1)
			{
				if(!field.isAccessible())
				{
					acc[i] = field;
					field.setAccessible(true);
				}
				fields[i] = field;
			}
		}
		ArrayList<T> arr = new ArrayList<T>(rows.size());
		try
		{
			for(Object[] row : rows)
			{
				// Needs an accessible no-arg constructor; that failure is wrapped in
				// SqlReflectException. A cell whose type does not fit the field, or a null cell
				// for a primitive field, throws IllegalArgumentException unwrapped.
				T t = cls.newInstance();
				for(int i = 0;i < fields.length;++i)
				{
					Field field = fields[i];
					if(field != null)field.set(t, row[i]);
				}
				arr.add(t);
			}
		}
		catch(ReflectiveOperationException e)
		{
			throw new SqlReflectException(e);
		}
		finally
		{
			for(Field field : acc)
				if(field != null)field.setAccessible(false);
		}
		return arr;
	}
	
	public Long getAutoKey()
	{
		// Returns null when autoKeys is unset or holds no GENERATED_KEY label.
		return getAutoKey("GENERATED_KEY");
	}
	
	public Long getAutoKey(String keyCol)
	{
		return autoKeys == null ? null : autoKeys.get(keyCol);
	}
	
	public boolean hasData()
	{
		return exception == null && headers != null && rows != null;
	}
	
	public void throwException() throws SqlResultException
	{
		// Does nothing when exception is null, so it can follow every exec call; otherwise the
		// message reads "<sqlcmd> # <driver message>".
		throwException(sqlcmd, exception);
	}
	
	public static void throwException(String msg, SQLException e)
		throws SqlResultException
	{
		if(e != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(msg).append(" # ").append(e.getMessage());
			throw new SqlResultException(sb.toString(), e);
		}
	}
	
	public String getExcetionTrace()
	{
		// Returns null when nothing failed, or the full stack trace as text.
		if(exception == null)return null;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		return sw.toString();
	}
	
	@Override
	public String toString()
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.print("The number of rows affected : ");
		pw.println(rowCount);
		if(exception != null)
		{
			pw.println();
			exception.printStackTrace(pw);
		}
		// The row count and any trace are printed even on failure; the data section follows only
		// when present, with tab-separated labels and then one tab-separated line per row.
		if(!hasData())return sw.toString();
		pw.println();
		for(int i = 0;i < headers.length;++i)
		{
			pw.print(headers[i]);
			if(i < headers.length - 1)pw.print('\t');
		}
		pw.println();
		for(Object[] row : rows)
		{
			for(int i = 0;i < row.length;++i)
			{
				pw.print(row[i]);
				if(i < row.length - 1)pw.print('\t');
			}
			pw.println();
		}
		return sw.toString();
	}
}
