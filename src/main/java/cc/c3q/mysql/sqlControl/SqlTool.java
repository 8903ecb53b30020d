package cc.c3q.mysql.sqlControl;

import java.sql.Timestamp;

public class SqlTool
{
	/**
	 * <h1>名字互相连接.</h1>
	 * <h1>colsName Join 出来的样子 :：</h1>
	 *     <h2>`abc`,`ddd`,`eee`</h2>
	 * 
	 * @param join 分隔符.
	 * @param colsName 字段名.
	 */
	public static String colsNameJoin(String join, String[] colsName)
	{
		return colsNameJoin(join, colsName, null);
	}
	
	/**
	 * <h1>名字互相连接.</h1>
	 * <h1>colsName Join 出来的样子 :：</h1>
	 *     <h2>`abc`,`null`,`eee`</h2>
	 * 
	 * @param join 分隔符.
	 * @param colsName 字段名.
	 * @param nullreplace 值为null的栏位名.
	 */
	public static String colsNameJoin(String join, String[] colsName, String nullreplace)
	{
		// An empty array gives ""; a null name is written as nullreplace, so with the default it
		// becomes `null`.
		if(colsName.length == 0)return "";
		StringBuilder str = new StringBuilder();
		for(int i = 0;i < colsName.length;++i)
		{
			str.append('`').append(colsName[i] == null ? nullreplace : colsName[i]).append('`').append(join);
		}
		// Removes the trailing separator; e.g. {"a","b"} with "," gives `a`,`b`.
		str.setLength(str.length() - join.length());
		return str.toString();
	}
	
	/**
	 * <h1>得到 len 个预处理符号.</h1>
	 * <h1>symbol Join 出来的样子 :：</h1>
	 *     <h2>?,?,?</h2>
	 * 
	 * @param len 长度.
	 */
	public static String generateHolders(int len)
	{
		// len 3 gives "?,?,?", whose length is 2*3-1; a negative len makes the capacity negative
		// and throws.
		if(len == 0)return "";
		StringBuilder str = new StringBuilder(len * 2 - 1);
		for(int i = 0;i < len;++i)
		{
			str.append('?').append(',');
		}
		str.setLength(str.length() - 1);
		return str.toString();
	}
	
	/**
	 * <h1>得到 colsName.length 个预处理符号.</h1>
	 * <h1>symbol Join 出来的样子 :：</h1>
	 *     <h2>`a`=?,`b`=?,`c`=?</h2>
	 * 
	 * @param join  symbol 中间的分隔符.
	 * @param linker 字段名与预处理符号之间的连接符.
	 * @param colsName 字段名.
	 */
	public static String generateHolders(String join, String linker, String[] colsName)
	{
		return generateHolders(join, linker, colsName, null);
	}
	
	/**
	 * <h1>得到 colsName.length 个预处理符号.</h1>
	 * <h1>symbol Join 出来的样子 :：</h1>
	 *     <h2>`a`=?,`null`=?,`b`=?,`c`=?</h2>
	 * 
	 * @param join symbol 中间的分隔符.
	 * @param linker 字段名与预处理符号之间的连接符.
	 * @param colsName 字段名.
	 * @param nullreplace 值为null的栏位名.
	 */
	public static String generateHolders(String join, String linker, String[] colsName, String nullreplace)
	{
		if(colsName.length == 0)return "";
		StringBuilder str = new StringBuilder();
		for(int i = 0;i < colsName.length;++i)
		{
			str.append('`').append(colsName[i] == null ? nullreplace : colsName[i]).append('`').append(linker);
			str.append('?').append(join);
		}
		// e.g. join ",", linker "=", {"a","b"} gives `a`=?,`b`=?.
		str.setLength(str.length() - join.length());
		return str.toString();
	}
	
	public static Timestamp currentTimestamp()
	{
		return new Timestamp(System.currentTimeMillis());
	}
}
