/*
 * Unchecked wrapper that lets reflective failures, such as a bean that cannot be created or
 * assigned, escape without a throws clause.
 */
package cc.c3q.mysql.sqlControl;

public class SqlReflectException
	extends RuntimeException
{
	private static final long serialVersionUID = -656178017896416629L;
	
	public SqlReflectException()
	{
	}
	
	public SqlReflectException(ReflectiveOperationException e)
	{
		super(e);
	}
	
	public SqlReflectException(String msg, ReflectiveOperationException e)
	{
		super(msg, e);
	}
}
