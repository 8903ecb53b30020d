/*
 * Holds the outcome of one SQL execution whose rows were mapped to beans of type T. It has the
 * same public fields and helpers as the Object[] result, with beans in place of rows. hasData
 * needs no exception and non-null headers and beans.
 */
package cc.c3q.mysql.sqlControl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;
import java.util.Map;

public class SqlResultBean<T>
{
	public String sqlcmd = null;
	public int rowCount = -2;
	public long sqlTime = -1;
	public Map<String, Long> autoKeys = null;
	public String[] headers = null;
	public List<T> beans = null;
	public SQLWarning warning = null;
	public SQLException exception = null;
	
	public Long getAutoKey()
	{
		// Returns null when autoKeys is unset or has no GENERATED_KEY label.
		return getAutoKey("GENERATED_KEY");
	}
	
	public Long getAutoKey(String keyCol)
	{
		return autoKeys == null ? null : autoKeys.get(keyCol);
	}
	
	public boolean hasData()
	{
		return exception == null && headers != null && beans != null;
	}
	
	public void throwException() throws SqlResultException
	{
		throwException(sqlcmd, exception);
	}
	
	public static void throwException(String msg, SQLException e)
		throws SqlResultException
	{
		// Does nothing when e is null; otherwise the message reads "<msg> # <driver message>".
		if(e != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(msg).append(" # ").append(e.getMessage());
			throw new SqlResultException(sb.toString(), e);
		}
	}
	
	public String getExcetionTrace()
	{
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
		if(!hasData())return sw.toString();
		pw.println();
		for(int i = 0;i < headers.length;++i)
		{
			pw.print(headers[i]);
			if(i < headers.length - 1)pw.print('\t');
		}
		pw.println();
		// Each bean prints through its own toString, one per line, so the text under the
		// tab-separated header depends on T.
		for(int r = 0;r < beans.size();++r)
		{
			pw.println(beans.get(r));
		}
		return sw.toString();
	}
}
