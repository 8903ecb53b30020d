/*
 * Unchecked exception carrying a SQLException as its cause, so a failed result can be raised
 * without a throws clause.
 */
package cc.c3q.mysql.sqlControl;

import java.sql.SQLException;

public class SqlResultException
	extends RuntimeException
{
	private static final long serialVersionUID = 5255437383066115720L;
	
	public SqlResultException()
	{
		super();
	}
	
	public SqlResultException(SQLException e)
	{
		super(e);
	}
	
	public SqlResultException(String msg, SQLException e)
	{
		super(msg, e);
	}
}
