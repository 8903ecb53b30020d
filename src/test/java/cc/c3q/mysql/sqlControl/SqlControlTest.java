/*
 * Runs SqlControl against the database named in db.properties, using a c3q_item table that is
 * dropped and recreated before each test. Because the table starts empty, auto_increment ids begin
 * at 1, and the id assertions depend on that. The tests check that exec returns a SqlResult
 * carrying the row count, the generated key and the headers, and that the result can be turned
 * into arrays, sets, maps and beans. They also check that a failing statement does not throw right
 * away: the SQLException is stored in the result until throwException is called.
 */
package cc.c3q.mysql.sqlControl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SqlControlTest {
	/**
	 * Item has no field for grp, yet the bean tests select every column, so they expect an
	 * unmatched column to be skipped without failing; qty is an Integer so that a SQL null can
	 * stay null.
	 */
	public static class Item {
		public long id;
		public String name;
		public Integer qty;
	}

	/**
	 * The test database, set in src/test/resources/db.properties; failures do not sleep.
	 */
	public static SqlControl connect() throws Exception {
		SqlControl sql = new SqlControl(Paths.get(SqlControlTest.class.getResource("/db.properties").toURI()).toString());
		sql.sleepAfterException = 0;
		return sql;
	}

	SqlControl sql;

	@BeforeEach
	void createTable() throws Exception {
		sql = connect();
		// throwException makes any setup failure stop the test here instead of being left inside
		// the unread result.
		sql.exec("drop table if exists c3q_item").throwException();
		sql.exec("create table c3q_item (id bigint auto_increment primary key, name varchar(20), qty int, grp varchar(5))")
				.throwException();
	}

	@Test
	void insertsWithAKeyAndSelectsRowsAndBeans() {
		SqlResult insert = sql.exec("insert into c3q_item(name, qty, grp) values (?, ?, ?)", "bolt", 5, "a");
		assertEquals(1, insert.rowCount);
		assertEquals(1L, insert.getAutoKey());
		// A successful massUpdate returns null, which this assertion checks; these rows take ids 2
		// through 6 after bolt's id 1.
		assertNull(sql.massUpdate("insert into c3q_item(name, qty, grp) values (?, ?, ?)", new Object[][] {
				{"nut", 7, "a"}, {"gear", 2, "b"}, {"cam", null, "b"}, {"pin", 7, "c"}, {"rod", 1, "c"}}, 2));
		SqlResult rows = sql.exec("select id, name, qty, grp from c3q_item where id > ? order by id", 0);
		assertTrue(rows.hasData());
		assertArrayEquals(new String[] {"id", "name", "qty", "grp"}, rows.headers);
		// toArray returns one column's values in the order the rows came back.
		assertArrayEquals(new Object[] {"bolt", "nut", "gear", "cam", "pin", "rod"}, rows.toArray("name"));

		// The group "b" rows are gear (id 3) and cam (id 5), and cam's null qty stays null in the
		// bean.
		SqlResultBean<Item> beans = sql.exec("select * from c3q_item where grp = ? order by id", Item.class, "b");
		assertEquals(2, beans.beans.size());
		assertEquals(3L, beans.beans.get(0).id);
		assertEquals("cam", beans.beans.get(1).name);
		assertNull(beans.beans.get(1).qty);
	}

	@Test
	void convertsRows() {
		sql.massUpdate("insert into c3q_item(name, qty, grp) values (?, ?, ?)", new Object[][] {
				{"bolt", 5, "a"}, {"nut", 7, "a"}, {"gear", 2, "b"}});
		SqlResult rows = sql.exec("select id, name, qty, grp from c3q_item order by id");
		// With one argument, toKey yields the distinct values, so the two "a" rows collapse into a
		// single entry; with a second argument, each key maps to that value.
		assertEquals(Set.of("a", "b"), rows.toKey("grp"));
		assertEquals(Map.of("a", true, "b", true), rows.toKey("grp", true));
		assertEquals(Map.of("bolt", 5, "nut", 7, "gear", 2), rows.toKeyValue("name", "qty"));
		// toKeyArray groups the name values under each grp key and keeps row order within each
		// group.
		Map<Object, List<Object>> byGroup = rows.toKeyArray("grp", "name");
		assertEquals(Arrays.asList("bolt", "nut"), byGroup.get("a"));
		assertEquals(Arrays.asList("gear"), byGroup.get("b"));
		List<Item> items = rows.toBeans(Item.class);
		assertEquals(3, items.size());
		assertEquals(7, items.get(1).qty);
		// items.get(1) is nut, the second inserted row, so its id is 2.
		assertEquals(2L, items.get(1).id);
		// A column name that is not in the result throws instead of producing nulls.
		assertThrows(IllegalArgumentException.class, () -> rows.toKeyValue("name", "missing"));
	}

	@Test
	void aBadStatementKeepsItsExceptionUntilThrown() {
		SqlResult bad = sql.exec("select * from c3q_missing_table");
		// A failed select has no data, so toArray returns null rather than an empty array.
		assertFalse(bad.hasData());
		assertNull(bad.toArray("id"));
		assertTrue(bad.exception instanceof SQLException);
		SqlResultException e = assertThrows(SqlResultException.class, bad::throwException);
		// The exception message starts with the SQL text followed by " # ".
		assertTrue(e.getMessage().startsWith("select * from c3q_missing_table # "), e.getMessage());
		assertTrue(sql.exec("select 1 from c3q_missing_table", Item.class).exception instanceof SQLException);
		// Where a successful massUpdate returns null, a failing one returns the SQLException
		// itself.
		assertTrue(sql.massUpdate("insert into c3q_item(nope) values (?)", new Object[][] {{1}}) instanceof SQLException);
	}
}
