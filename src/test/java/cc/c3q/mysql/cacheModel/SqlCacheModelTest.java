/*
 * Drives SqlCacheModel against a real table reached through SqlControlTest.connect. The Handler
 * maps each cache operation to one SQL statement on c3q_cache, and the model keeps rows keyed by
 * id. The test syncs data lists into the model and reloads it from the table. It then marks
 * entries stale and clears those a later sync did not touch, then deletes and truncates, checking
 * after each step that the table and the cache agree.
 */
package cc.c3q.mysql.cacheModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.c3q.mysql.sqlControl.SqlControl;
import cc.c3q.mysql.sqlControl.SqlControlTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class SqlCacheModelTest {
	/**
	 * Row's equals compares id and value, and cacheClone is compared with Rows through it.
	 * hashCode uses id alone, which stays consistent with that equals.
	 */
	static class Row implements SqlCache {
		final int id;
		final String value;
		boolean stale;

		Row(int id, String value) {
			this.id = id;
			this.value = value;
		}

		@Override
		public void setStale(boolean stale) {
			this.stale = stale;
		}

		@Override
		public boolean isStale() {
			return stale;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Row && ((Row) o).id == id && Objects.equals(((Row) o).value, value);
		}

		@Override
		public int hashCode() {
			return id;
		}
	}

	/**
	 * The caller's handler over table c3q_cache.
	 */
	static class Handler implements SqlCacheHandler<Integer, Row, Row> {
		final SqlControl sql;

		Handler(SqlControl sql) {
			this.sql = sql;
		}

		public void initTable() {
			sql.exec("create table if not exists c3q_cache (id int primary key, value varchar(20))").throwException();
		}

		public int truncate() {
			return sql.exec("truncate table c3q_cache").rowCount;
		}

		public int delete(Collection<Integer> ids) {
			Object[][] args = ids.stream().map(id -> new Object[] {id}).toArray(Object[][]::new);
			// A null from massUpdate is taken as success, so the count is the batch size; any
			// other result reports 0.
			return sql.massUpdate("delete from c3q_cache where id = ?", args) == null ? ids.size() : 0;
		}

		public int replace(Collection<Row> datas) {
			Object[][] args = datas.stream().map(r -> new Object[] {r.id, r.value}).toArray(Object[][]::new);
			return sql.massUpdate("replace into c3q_cache (id, value) values (?, ?)", args) == null ? datas.size() : 0;
		}

		public int updateByCaches(Collection<Row> caches) {
			Object[][] args = caches.stream().map(r -> new Object[] {r.value, r.id}).toArray(Object[][]::new);
			return sql.massUpdate("update c3q_cache set value = ? where id = ?", args) == null ? caches.size() : 0;
		}

		public Iterable<Row> loadCaches() {
			List<Row> rows = new ArrayList<>();
			// Columns are cast to Integer and String in select order.
			for (Object[] row : sql.exec("select id, value from c3q_cache").rows) rows.add(new Row((Integer) row[0], (String) row[1]));
			return rows;
		}
	}

	static class Model extends SqlCacheModel<Integer, Row, Row> {
		Model(SqlCacheHandler<Integer, Row, Row> sql) {
			super(sql);
		}

		protected Integer getDataId(Row data) {
			return data.id;
		}

		protected Integer getCacheId(Row value) {
			return value.id;
		}

		protected Row dataToCache(Row data) {
			// The cached Row is a new instance, not the caller's.
			return new Row(data.id, data.value);
		}
	}

	static Map<Object, Object> table(SqlControl sql) {
		// Reads the whole table as a map from id to value.
		return new TreeMap<>(sql.exec("select id, value from c3q_cache").toKeyValue("id", "value"));
	}

	@Test
	void keepsTheCacheInStepWithTheTable() throws Exception {
		SqlControl sql = SqlControlTest.connect();
		// Dropping the table first gives each run an empty table, which initSqlTable then
		// recreates.
		sql.exec("drop table if exists c3q_cache").throwException();
		Model model = new Model(new Handler(sql));
		model.initSqlTable();

		// The null entry is skipped and two rows are written.
		assertEquals(2, model.syncWithDatas(Arrays.asList(new Row(1, "a"), new Row(2, "b"), null)));
		// Only row 2 changed its value, so one row is written.
		assertEquals(1, model.syncWithDatas(Arrays.asList(new Row(1, "a"), new Row(2, "B"))));
		assertEquals(Map.of(1, "a", 2, "B"), table(sql));

		Model reloaded = new Model(new Handler(sql));
		// initCache loads both table rows into the new model.
		assertEquals(2, reloaded.initCache());
		assertEquals("B", reloaded.get(2).value);

		// Both cached rows are marked stale. The sync writes only the new row 3 and unmarks rows 1
		// and 3, clearStale then removes row 2 from both cache and table, and a second call finds
		// nothing.
		assertEquals(2, reloaded.recordStale());
		assertEquals(1, reloaded.syncWithDatas(Arrays.asList(new Row(1, "a"), new Row(3, "c"))));
		assertEquals(1, reloaded.clearStale());
		assertEquals(0, reloaded.clearStale());
		assertEquals(Map.of(1, "a", 3, "c"), table(sql));
		assertEquals(Map.of(1, new Row(1, "a"), 3, new Row(3, "c")), reloaded.cacheClone());

		// delete removes the row from both the cache and the table, and truncate empties both.
		assertTrue(reloaded.delete(1));
		assertNull(reloaded.get(1));
		assertEquals(Map.of(3, "c"), table(sql));
		reloaded.truncate();
		assertEquals(0, reloaded.size());
		assertEquals(Map.of(), table(sql));
	}
}
