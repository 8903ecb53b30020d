package cc.c3q.mysql.mvc;

import cc.c3q.mysql.sqlControl.SqlControl;
import cc.c3q.mysql.sqlControl.SqlResult;
import cc.c3q.mysql.sqlControl.SqlResultBean;
import cc.c3q.mysql.sqlControl.SqlResultException;
import cc.c3q.mysql.sqlControl.SqlTool;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public abstract class AbstractDao<T> {

	/**
	 * 默认情况下执行数据库异常时会抛出{@link SqlResultException}给处理端，<br>
	 * 有些时候需要处理得更加精细(而不是简单地抛出异常)，此时可将本属性置为false，<br>
	 * 表明不希望抛出异常
	 */
	public boolean throwException = true;

	// 泛型实例化Cls
	protected Class<T> cls;
	
	// 操作表名称
	protected String tbName;
	
	// Java与数据库字段相同的关键字名称
	protected String keyName;
	
	// 所有字段
	protected String[] fieldNames;
	
	// 除关键字以外的所有字段
	protected String[] noKeyFields;

	/**
	 * 构造
	 */
	public AbstractDao() {}

	/**
	 * 构造，使用类型，数据库映射表名，以及当前Java实例以及数据库表的关键字(keyName)名称
	 *
	 * @param cls 泛型Class
	 * @param tbName 表名
	 * @param keyName 关键字名
	 * @throws IllegalArgumentException T不合法,如没有字段或没有关键字字段
	 */
	public AbstractDao(Class<T> cls, String tbName, String keyName) throws IllegalArgumentException {
		init(cls, tbName, keyName);
	}

	/**
	 * 初始化
	 *
	 * @param cls
	 * @param tbName
	 * @param keyName
	 * @throws IllegalArgumentException T不合法,如没有字段或没有关键字字段
	 */
	protected void init(Class<T> cls, String tbName, String keyName) throws IllegalArgumentException {
		this.cls = cls;
		// Wrapping the table name in backticks lets MySQL accept names that clash with reserved
		// words; every statement built later reuses this quoted form.
		this.tbName = '`' + tbName + '`';
		this.keyName = keyName;
		// Only non-static fields declared directly on cls are mapped, so fields inherited from a
		// superclass and constants such as serialVersionUID never become columns; getFieldsValue
		// looks fields up the same way.
		Field[] fields = Arrays.stream(this.cls.getDeclaredFields())
				.filter(f -> !Modifier.isStatic(f.getModifiers())).toArray(Field[]::new);

		if (fields.length == 0) {
			throw new IllegalArgumentException(cls.getName() + " has no attribute");
		}

		String[] names = new String[fields.length];
		// nokey has one slot fewer than fields because exactly one field is expected to be the
		// key. For fields {id, name, age} with key "id", names holds 3 entries and nokey holds
		// {name, age}.
		String[] nokey = new String[fields.length - 1];

		for (int i = 0, j = 0; i < fields.length; i++) {

			String fieldName = fields[i].getName();

			names[i] = fieldName;

			if (!fieldName.equals(keyName)) {

				// Once j reaches fields.length - 1, every slot in nokey is full. Another non-key
				// field at that point means the key was never among the fields, so the class is
				// rejected. A class whose only field is not the key fails here on the first pass,
				// with j == 0.
				if (j == fields.length - 1) {
					// 如果j==fields.length-1说明没有找到关键字
					throw new IllegalArgumentException(
						cls.getName() + " has no attribute of " + keyName);
				}

				nokey[j++] = fieldName;

			}
		}

		this.fieldNames = names;
		this.noKeyFields = nokey;
	}

	/**
	 * 检查异常
	 */
	protected void checkException(String msg , SQLException e) throws SqlResultException {
		// With throwException set to false the failure is not raised here, and callers report it
		// only through their return value.
		if (throwException) {
			SqlResult.throwException(msg, e);
		}
	}
	
	protected void checkException(SqlResult result) throws SqlResultException {
		if (throwException) {
			result.throwException();
		}
	}

	protected void checkException(SqlResultBean<T> result) throws SqlResultException {
		if (throwException) {
			result.throwException();
		}
	}
	
	/**
	 * 根据字段名称通过反射返回字段的值<br>
	 *
	 * @param t 实例
	 * @param fieldsName 字段名称
	 * @return 各字段的值
	 * @throws IllegalStateException 无法获取字段的值
	 * @throws NullPointerException 对象为空
	 */
	protected Object[] getFieldsValue(T t, String... fieldsName)
		throws IllegalStateException, NullPointerException {

		Objects.requireNonNull(t);

		Object[] ret = new Object[fieldsName.length];

		try {

			for (int i = 0; i < fieldsName.length; i++) {

				// The lookup runs on every call, so a name that is not a declared field of cls
				// surfaces as an IllegalStateException, not as a SQL error.
				Field field = this.cls.getDeclaredField(fieldsName[i]);

				// Accessibility is granted only for the read and then put back, so the Field flag
				// is left as it was found.
				if (!field.isAccessible()) {
					field.setAccessible(true);
					ret[i] = field.get(t);
					field.setAccessible(false);
				} else {
					ret[i] = field.get(t);
				}

			}

			return ret;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 清空表(用{@code truncate table}命令执行)
	 * 
	 * @return 是否成功
	 * @throws SqlResultException 
	 */
	public boolean truncate() throws SqlResultException {

		StringBuilder sql = new StringBuilder();

		sql.append("truncate table ").append(tbName);

		SqlResult result = getSqlControl().exec(sql.toString());
		
		checkException(result);

		// The result is checked here so that callers who turned throwException off still learn
		// whether the truncate succeeded.
		return result.exception == null;

	}

	/**
	 * 返回该表中的行数(Count函数)<br>
	 * 关键字为{@code 'count(*)'}
	 * 
	 * @param t 模板对象
	 * @throws SqlResultException 
	 * @return 行数
	 */
	public long count(T t) throws SqlResultException {
		return count(t, keyName);
	}

	/**
	 * 返回该表中满足colsWhere行数(Count函数)<br>
	 * 关键字为{@code 'count(*)'}
	 *
	 * @param t 模板对象
	 * @param colsWhere 查询要用到的属性名称
	 * @throws SqlResultException 
	 * @return 行数
	 */
	public long count(T t, String... colsWhere) throws SqlResultException {
		StringBuilder sql = new StringBuilder();

		sql.append("select count(*) from ").append(tbName);
		
		if (!isEmpty(colsWhere)) {
			sql.append(" where ").append(SqlTool.generateHolders(" and ", "=", colsWhere, keyName));
		}

		Object[] args = getFieldsValue(t, colsWhere);

		SqlResult result = getSqlControl().exec(sql.toString(), args);
		
		checkException(result);

		List<Object[]> rows = result.rows;
		
		// A count query should always return one row with one column; anything else is treated as
		// a broken driver response, not as zero.
		if(rows.size() == 0 || rows.get(0).length == 0) {
			throw new IllegalStateException("Illegal Database Return");
		}
		
		return (Long) rows.get(0)[0];
	}

	/**
	 * 返回该表中所有行的查询语句，查询结果是T
	 *
	 * @return 一个List
	 * @throws SqlResultException 
	 */
	public List<T> list() throws SqlResultException {
		return query(null, null, new String[0]);
	}

	/**
	 * 返回该表中所有行的查询语句，查询结果是T
	 * 
	 * @param colsQuery 查询的列名
	 * @return 一个List
	 * @throws SqlResultException 
	 */
	public List<T> list(String... colsQuery) throws SqlResultException {
		return query(null, colsQuery, new String[0]);
	}
	
	/**
	 * 返回和该对象的关键字相等的所有对象
	 *
	 * @param t 对象
	 * @throws SqlResultException 
	 * @return 一个List,如果没有找到返回空的List
	 */
	public List<T> query(T t) throws SqlResultException {
		return query(t, null, keyName);
	}

	/**
	 * 返回和该对象关键字相等的所有对象
	 * 
	 * @param t 模板对象
	 * @param colsQuery 查询的列名
	 * @throws SqlResultException 
	 * @return 一个List,如果没有找到返回空的List
	 */
	public List<T> query(T t, String[] colsQuery) throws SqlResultException {
		return query(t, colsQuery, keyName);
	}

	/**
	 * 返回和该对象属性和colsWhere相等的所有对象
	 *
	 * @param t 模板对象
	 * @param colsQuery 查询的列名
	 * @param colsWhere 查询的Where后的匹配条件
	 * @return 一个List,如果没有找到返回空的List
	 * @throws SqlResultException 
	 */
	public List<T> query(T t, String[] colsQuery, String... colsWhere) throws SqlResultException {
		StringBuilder sql = new StringBuilder();

		sql.append("select ");

		// 如果colsQuery为空那么查询所有列
		sql.append(isEmpty(colsQuery) ? "*" : SqlTool.colsNameJoin(",", colsQuery, keyName));

		sql.append(" from ").append(tbName);

		if (!isEmpty(colsWhere)) {

			// Values for the where clause are read from t, so a null template is allowed only when
			// no condition columns are given. With no conditions the select returns every row.
			if (t == null)
				throw new IllegalArgumentException("t cannot be null while colsWhere.length is not 0");
			sql.append(" where ").append(SqlTool.generateHolders(" and ", "=", colsWhere, keyName));
		}

		// Argument order follows colsWhere, which is the same order generateHolders used for the
		// placeholders.
		Object[] args = t == null ? new Object[0] : getFieldsValue(t, colsWhere);

		SqlResultBean<T> result = getSqlControl().exec(sql.toString(), cls, args);
		
		checkException(result);

		return result.beans;
	}

	/**
	 * 删除与该对象关键字相等的所有记录
	 * 
	 * @param t 模板对象
	 * @return 影响行数
	 * @throws SqlResultException 
	 */
	public int delete(T t) throws SqlResultException {
		return delete(t, keyName);
	}

	/**
	 * 删除以该对象属性列表(colsName)为条件匹配的所有记录
	 * 
	 * @param t 模板对象
	 * @param colsName 指定匹配列名
	 * @return 影响行数
	 * @throws SqlResultException 
	 */
	public int delete(T t, String... colsName) throws SqlResultException {

		StringBuilder sql = new StringBuilder();

		sql.append("delete from ").append(tbName);

		if (!isEmpty(colsName)) {

			sql.append(" where ").append(SqlTool.generateHolders(" and ", "=", colsName, keyName));

		}

		// t must not be null even when colsName is empty, because getFieldsValue rejects a null
		// instance. In that case no where clause is added and the delete affects every row.
		Object[] args = getFieldsValue(t, colsName);

		SqlResult result = getSqlControl().exec(sql.toString(), args);
		
		checkException(result);

		return result.rowCount;
	}

	/**
	 * 删除与ts中各对象关键字相等的所有记录<br>
	 * 
	 * @param ts 模板对象集
	 * @return 是否成功
	 * @throws SqlResultException 
	 */
	public boolean delete(Collection<T> ts) throws SqlResultException {
		return delete(ts, new String[]{keyName});
	}

	/**
	 * 删除以ts中各对象属性列表(colsName)为条件匹配的所有记录<br>
	 * 
	 * @param ts 模板对象集
	 * @param colsName 指定匹配列名
	 * @return 是否成功
	 * @throws SqlResultException 
	 */
	public boolean delete(Collection<T> ts, String... colsName) throws SqlResultException {

		StringBuilder sql = new StringBuilder();

		sql.append("delete from ").append(tbName);

		if (!isEmpty(colsName)) {

			sql
				.append(" where ")
				.append(SqlTool.generateHolders(" and ", "=", colsName, keyName));

		}

		int i = 0;
		// The collection size is read once. One argument row is built per element in iteration
		// order, and the whole set is sent as a single batch.
		Object[][] args = new Object[ts.size()][];

		for (T t : ts) {
			args[i++] = getFieldsValue(t, colsName);
		}

		String sqlcmd = sql.toString();
		
		// massUpdate returns the failure instead of throwing it, so success is judged by e being
		// null.
		SQLException e = getSqlControl().massUpdate(sqlcmd, args);
		
		checkException(sqlcmd , e);
		
		return e == null;
	}
	
	/**
	 * 删除所有关键字和ks相同的对象
	 * 
	 * @param ks 关键字集
	 * @return 是否成功
	 */
	public boolean deleteByKeys(Collection<?> ks) {
		  
		StringBuilder sql = new StringBuilder();

		sql
			.append("delete from ").append(tbName)
			.append(" where ")
			.append(keyName)
			.append('=')
			.append('?');

		int i = 0;
		Object[][] args = new Object[ks.size()][];

		for (Object k : ks) {
			// Each key becomes a one-element parameter row for the single "?" in the statement.
			args[i++] = new Object[]{k};
		}

		String sqlcmd = sql.toString();
		
		SQLException e = getSqlControl().massUpdate(sqlcmd, args);
		
		checkException(sqlcmd , e);
		
		return e == null;
	}

	/**
	 * 插入该对象,并返回关键字
	 *
	 * @param t 单个实例
	 * @return 影响的自增主键
	 * @throws SqlResultException 
	 */
	public long insert(T t) throws SqlResultException {
		return insert(t, true);
	}

	/**
	 * 插入该对象,并返回关键字
	 *
	 * @param t 单个实例
	 * @param ignoreKey 是否忽略关键字, 可能不希望将主键和数据库一起映射
	 * @return 影响的自增主键或影响的行数
	 * @throws SqlResultException 
	 */
	public long insert(T t, boolean ignoreKey) throws SqlResultException {

		// With ignoreKey set, the key column is left out so the database can assign it. The
		// generated key is then returned in place of the affected row count.
		String[] cols = ignoreKey ? noKeyFields : fieldNames;

		StringBuilder sql = new StringBuilder();

		sql.append("insert into ").append(tbName).append('(');
		sql.append(SqlTool.colsNameJoin(",", cols, keyName));

		sql.append(") values (");

		sql.append(SqlTool.generateHolders(cols.length));
		sql.append(")");

		Object[] args = getFieldsValue(t, cols);

		SqlResult result = getSqlControl().exec(sql.toString(), args);
		
		checkException(result);
		
		return ignoreKey ? result.getAutoKey().longValue() : result.rowCount;
	}

	/**
	 * 插入所有集合ts中的对象
	 * 
	 * @param ts 多个实例
	 * @return 是否成功
	 * @throws SqlResultException 
	 */
	public boolean insert(Collection<T> ts) throws SqlResultException {
		return insert(ts, true);
	}

	/**
	 * 插入所有集合ts中的对象
	 *
	 * @param ts 多个实例
	 * @param ignoreKey 是否忽略源关键字
	 * @return 是否成功
	 * @throws SqlResultException 
	 */
	public boolean insert(Collection<T> ts, boolean ignoreKey) throws SqlResultException {

		String[] cols = ignoreKey ? noKeyFields : fieldNames;

		StringBuilder sql = new StringBuilder();

		sql.append("insert into ").append(tbName).append('(');
		sql.append(SqlTool.colsNameJoin(",", cols, keyName));

		sql.append(") values (");

		sql.append(SqlTool.generateHolders(cols.length));
		sql.append(")");

		int i = 0;
		Object[][] args = new Object[ts.size()][];

		for (T t : ts) {

			args[i++] = getFieldsValue(t, cols);

		}

		String sqlcmd = sql.toString();
		
		SQLException e = getSqlControl().massUpdate(sqlcmd, args);
		
		checkException(sqlcmd , e);
		
		return e == null;
	}

	/**
	 * 替换插入该对象(删除该关键字,并插入该对象)
	 *
	 * @param t 单个实例
	 * @return {@code int} 影响行数
	 * @throws SqlResultException 
	 */
	public int replace(T t) throws SqlResultException {

		// Replace always writes the key column, since the key is what lets an existing row be
		// found and replaced.
		String[] cols = fieldNames;

		StringBuilder sql = new StringBuilder();

		sql.append("replace into ").append(tbName).append('(');
		sql.append(SqlTool.colsNameJoin(",", cols, keyName));

		sql.append(") values (");

		sql.append(SqlTool.generateHolders(cols.length));
		sql.append(")");

		Object[] args = getFieldsValue(t, cols);

		SqlResult result = getSqlControl().exec(sql.toString(), args);
		
		checkException(result);
		
		return result.rowCount;
	}

	/**
	 * 替换插入所有集合ts中的对象
	 *
	 * @param ts 多个实例
	 * @throws SqlResultException 执行发生异常
	 * @return 是否成功
	 */
	public boolean replace(Collection<T> ts) throws SqlResultException {
		String[] cols = fieldNames;

		StringBuilder sql = new StringBuilder();

		sql.append("replace into ").append(tbName).append('(');
		sql.append(SqlTool.colsNameJoin(",", cols, keyName));

		sql.append(") values (");

		sql.append(SqlTool.generateHolders(cols.length));
		sql.append(")");

		int i = 0;
		Object[][] args = new Object[ts.size()][];

		for (T t : ts) {

			args[i++] = getFieldsValue(t, cols);

		}

		String sqlcmd = sql.toString();
		
		SQLException e = getSqlControl().massUpdate(sqlcmd, args);
		
		checkException(sqlcmd , e);
		
		return e == null;
	}
	
	/**
	 * 用t的属性更新关键字等于t关键字的所有记录
	 *
	 * @param t 单个实例
	 * @return 影响行数
	 */
	public int update(T t) {
		return update(t, null, keyName);
	}

	/**
	 * 用该对象的{@code colsUpdate}特定属性更新该对象关键字所在实例的记录<br>
	 * 
	 * @param t 单个实例
	 * @param colsUpdate 要更新的字段数组
	 * @return 影响行数
	 */
	public int update(T t, String[] colsUpdate) {
		return update(t, colsUpdate, keyName);
	}

	/**
	 * 用该对象的{@code colsUpdate}特定属性更新满足{@code colsWhere}条件的记录<br>
	 * 
	 * @param t 单个实例
	 * @param colsUpdate 要更新的字段数组
	 * @param colsWhere 匹配的字段数组(Where后的条件)
	 * @return 影响行数
	 */
	public int update(T t, String[] colsUpdate, String... colsWhere) {

		// An empty or null colsUpdate means every field, including the key, is written in the set
		// clause.
		if (isEmpty(colsUpdate)) {

			// 如果colsUpdate为空，那么则默认全部更新
			colsUpdate = fieldNames;

		}

		StringBuilder sql = new StringBuilder();

		// set ?=?,?=? 用于填set的更具具体个数来定的holders
		String hldUpdate = SqlTool.generateHolders(",", "=", colsUpdate, keyName);

		sql.append("update ").append(tbName).append(" set ").append(hldUpdate);

		if (!isEmpty(colsWhere)) {

			// where ?=? and ?=? 用于填where后的更具具体个数来定的holders
			String holdWhere = SqlTool.generateHolders(" and ", "=", colsWhere, keyName);
			sql.append(" where ").append(holdWhere);
		}

		// 反射获得值
		Object[] args1 = getFieldsValue(t, colsUpdate);
		// Set values must come before where values because the placeholders appear in that order
		// in the SQL. For colsUpdate {name} and colsWhere {id}, the arguments are [t.name, t.id].
		Object[] args2 = getFieldsValue(t, colsWhere);

		List<Object> list = new ArrayList<>(args1.length + args2.length);

		list.addAll(Arrays.asList(args1));
		list.addAll(Arrays.asList(args2));

		SqlResult result = getSqlControl().exec(sql.toString(), list.toArray());

		checkException(result);
		
		return result.rowCount;
	}

	/**
	 * 用该对象中的所有属性更新该对象在数据库中的映射
	 *
	 * @param ts 多个实例
	 * @return 是否执行成功
	 */
	public boolean update(Collection<T> ts) {
		return update(ts, null, new String[]{keyName});
	}

	/**
	 * 用该对象的{@code colsUpdate}特定属性更新该对象在数据库中的映射
	 * 
	 * @param ts 多个实例
	 * @param colsUpdate 要更新的字段数组
	 * @return 是否执行成功
	 */
	public boolean update(Collection<T> ts, String[] colsUpdate) {
		return update(ts, colsUpdate, new String[]{keyName});
	}

	/**
	 * 用各对象的{@code colsUpdate}特定属性更新满足{@code colsWhere}条件的记录<br>
	 * 
	 * @param ts 多个实例
	 * @param colsUpdate 要更新的字段数组
	 * @param colsWhere 匹配的字段数组(Where后的条件)
	 * @return 是否执行成功
	 */
	public boolean update(Collection<T> ts, String[] colsUpdate, String... colsWhere) {

		// An empty or null colsUpdate means every field, as in the single-row update.
		if (isEmpty(colsUpdate)) {

			// 如果colsUpdate为空，那么则默认全部更新
			colsUpdate = fieldNames;

		}

		StringBuilder sql = new StringBuilder();

		// set ?=?,?=? 用于填set的更具具体个数来定的holders
		String hldUpdate = SqlTool.generateHolders(",", "=", colsUpdate, keyName);

		sql.append("update ").append(tbName).append(" set ").append(hldUpdate);

		if (!isEmpty(colsWhere)) {
			// where ?=? and ?=? 用于填where后的更具具体个数来定的holders
			String holdWhere = SqlTool.generateHolders(" and ", "=", colsWhere, keyName);
			sql.append(" where ").append(holdWhere);
		}

		int i = 0;
		Object[][] args = new Object[ts.size()][];

		// The list is reused for every element. toArray gives each row its own array, so clearing
		// the list does not touch rows already stored.
		List<Object> list = new ArrayList<>();

		for (T t : ts) {

			// 反射获得值
			Object[] args1 = getFieldsValue(t, colsUpdate);
			Object[] args2 = getFieldsValue(t, colsWhere);

			list.clear();
			list.addAll(Arrays.asList(args1));
			list.addAll(Arrays.asList(args2));

			// Each row holds the set values followed by the where values, matching the placeholder
			// order in the shared statement.
			args[i++] = list.toArray();
		}
		
		String sqlcmd = sql.toString();

		SQLException e = getSqlControl().massUpdate(sqlcmd, args);
		
		checkException(sqlcmd , e);
		
		return e == null;
	}
	
	/**
	 * 获取SqlControl
	 * @return 执行SQL的SqlControl
	 */
	protected abstract SqlControl getSqlControl();
	
	/**
	 * 数组为空
	 * @param k
	 * @return 为null或长度为0时返回true
	 */
	static protected <K> boolean isEmpty(K[] k) {
		return k == null || k.length == 0;
	}
	
	/**
	 * 集合为空
	 * @param k
	 * @return 为null或大小为0时返回true
	 */
	static protected <K> boolean isEmpty(Collection<K> k) {
		return k == null || k.size() == 0;
	}

}
