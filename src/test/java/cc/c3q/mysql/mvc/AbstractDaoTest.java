/*
 * Runs AbstractDao's generic CRUD for a User bean against a table recreated before each test:
 * inserts, queries by example, counts, partial updates, replace and deletes. It then shows
 * failures surfacing as SqlResultException or, with throwException off, as false, -2 or null.
 */
package cc.c3q.mysql.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.c3q.mysql.sqlControl.SqlControl;
import cc.c3q.mysql.sqlControl.SqlControlTest;
import cc.c3q.mysql.sqlControl.SqlResultException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AbstractDaoTest {
	public static class User implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The public fields match the table's columns id, name and age.
		 */
		public Long id;
		public String name;
		public Integer age;

		public User() {}

		User(Long id, String name, Integer age) {
			this.id = id;
			this.name = name;
			this.age = age;
		}
	}

	static class UserDao extends AbstractDao<User> {
		final SqlControl sql;

		UserDao(SqlControl sql, String table) {
			// The key column is id. A key that names no field is refused by the constructor, as
			// the last test shows.
			super(User.class, table, "id");
			this.sql = sql;
		}

		@Override
		protected SqlControl getSqlControl() {
			return sql;
		}
	}

	UserDao dao;

	@BeforeEach
	void createTable() throws Exception {
		SqlControl sql = SqlControlTest.connect();
		sql.exec("drop table if exists c3q_user").throwException();
		sql.exec("create table c3q_user (id bigint auto_increment primary key, name varchar(20), age int)").throwException();
		dao = new UserDao(sql, "c3q_user");
	}

	@Test
	void insertsQueriesCountsUpdatesReplacesAndDeletes() {
		// Inserting one bean returns the generated key, 1 on the new table, and the null id is
		// left to auto_increment.
		assertEquals(1L, dao.insert(new User(null, "ann", 30)));
		assertTrue(dao.insert(Arrays.asList(new User(null, "bob", 40), new User(null, "cid", 40))));
		assertEquals(3, dao.list().size());
		// A bean with only id 2 set finds bob alone.
		assertEquals("bob", dao.query(new User(2L, null, null)).get(0).name);
		// Only name is selected and rows are matched on age, so both 40-year-olds come back with
		// age left null.
		List<User> aged = dao.query(new User(null, null, 40), new String[] {"name"}, "age");
		assertEquals(Arrays.asList("bob", "cid"), Arrays.asList(aged.get(0).name, aged.get(1).name));
		assertNull(aged.get(0).age);
		assertEquals(1L, dao.count(new User(3L, null, null)));
		assertEquals(2L, dao.count(new User(null, null, 40), "age"));
		// An empty field list matches every row.
		assertEquals(3L, dao.count(new User(), new String[0]));

		// Only age is updated, so the name "changed" is not written.
		assertEquals(1, dao.update(new User(1L, "changed", 31), new String[] {"age"}));
		User ann = dao.query(new User(1L, null, null)).get(0);
		assertEquals("ann", ann.name);
		assertEquals(31, ann.age);
		assertTrue(dao.update(Arrays.asList(new User(2L, "bea", 41), new User(3L, "cyd", 42))));
		assertEquals("cyd", dao.query(new User(3L, null, null)).get(0).name);
		// Replacing an existing row reports 2 affected rows, one removed and one inserted.
		assertEquals(2, dao.replace(new User(1L, "ann", 50)));
		assertEquals(50, dao.query(new User(1L, null, null)).get(0).age);

		// Deleting by name removes bea, and deleting id 1 removes ann, leaving cyd alone.
		assertEquals(1, dao.delete(new User(null, "bea", null), "name"));
		assertTrue(dao.delete(Arrays.asList(new User(1L, null, null))));
		assertEquals(1, dao.list().size());
		// With false the beans' own ids 7 and 8 are stored, so deleting keys 3 and 7 leaves eve
		// alone.
		assertTrue(dao.insert(Arrays.asList(new User(7L, "dan", 1), new User(8L, "eve", 2)), false));
		assertTrue(dao.deleteByKeys(Arrays.asList(3L, 7L)));
		assertEquals("eve", dao.list("name").get(0).name);
		assertTrue(dao.truncate());
		assertEquals(0, dao.list().size());
	}

	@Test
	void failuresThrowOrReportThroughTheReturnValue() throws Exception {
		// The table does not exist, so every statement fails.
		UserDao missing = new UserDao(SqlControlTest.connect(), "c3q_no_such_table");
		assertThrows(SqlResultException.class, missing::truncate);
		assertThrows(SqlResultException.class, () -> missing.insert(Arrays.asList(new User())));
		// With throwException false the same failures come back as false, as -2 from delete and as
		// null from list.
		missing.throwException = false;
		assertFalse(missing.truncate());
		assertFalse(missing.insert(Arrays.asList(new User(null, "x", 1))));
		assertEquals(-2, missing.delete(new User(1L, null, null)));
		assertNull(missing.list());
		// A key name that is not a field of User is refused with IllegalArgumentException while
		// the DAO is being constructed.
		assertThrows(IllegalArgumentException.class, () -> new AbstractDao<User>(User.class, "c3q_user", "missingKey") {
			@Override
			protected SqlControl getSqlControl() {
				return null;
			}
		});
	}
}
