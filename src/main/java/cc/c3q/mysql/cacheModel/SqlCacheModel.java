/*
 * Keeps an in-memory map of cache entries keyed by id, mirrored to SQL storage through a
 * SqlCacheHandler. Every public method is synchronized on the model, so map changes and their
 * storage calls do not interleave across threads. A refresh can mark all entries stale with
 * recordStale, pass fresh items through syncWithDatas or syncWithCaches, which unmark each cached
 * key they see, then call clearStale to delete what was not seen.
 */
package cc.c3q.mysql.cacheModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class SqlCacheModel<K,C extends SqlCache,D> {
	protected final HashMap<K,C> cache = new HashMap<>();
	protected final SqlCacheHandler<K,C,D> sql;
	
	public SqlCacheModel(SqlCacheHandler<K,C,D> sql) {
		this.sql = sql;
	}
	
	public synchronized Map<K,C> cacheClone() {
		// Shallow copy: a new map holding the same entry instances.
		HashMap<K,C> ret = new HashMap<>();
		for (Map.Entry<K,C> l : cache.entrySet()) {
			ret.put(l.getKey(), l.getValue());
		}
		return ret;
	}
	
	public synchronized void truncate() {
		sql.truncate();
		cache.clear();
	}
	
	public synchronized int size() {
		return cache.size();
	}
	
	public synchronized C get(K id) {
		return cache.get(id);
	}
	
	public synchronized boolean delete(K id) {
		LinkedList<K> t = new LinkedList<>();
		t.add(id);
		// The && short-circuits: the key leaves the map only when storage reports at least one
		// deleted row.
		return 0 != sql.delete(t) && null != cache.remove(id);
	}
	
	public synchronized void delete(Collection<K> ids) {
		sql.delete(ids);
		for (K id : ids) cache.remove(id);
	}
	
	public synchronized boolean setStale(K id, boolean state) {
		C c = cache.get(id);
		if (c == null) return false;
		c.setStale(state);
		return true;
	}
	
	public synchronized int recordStale() {
		for (C c : cache.values()) {
			c.setStale(true);
		}
		return cache.size();
	}
	
	public synchronized int clearStale() {
		LinkedList<K> ids = new LinkedList<>();
		// Ids are gathered first because removing from the map while iterating its entry set would
		// fail.
		for (Map.Entry<K,C> entry : cache.entrySet()) {
			if (entry.getValue().isStale()) ids.add(entry.getKey());
		}
		if (ids.size() == 0) return 0;
		
		sql.delete(ids);
		for (K id : ids) cache.remove(id);
		return ids.size();
	}
	
	public synchronized int syncWithCaches(Iterable<C> list) {
		LinkedList<C> news = new LinkedList<>();
		for (C t : list) {
			if (t == null) continue;
			K id = getCacheId(t);
			if (id == null) continue;
			
			C c = cache.get(id);
			// Only keys already cached are considered; unknown ids are skipped, never inserted. An
			// equal entry is just unmarked stale; a different one replaces it and is sent to
			// updateByCaches.
			if (c != null) {
				c.setStale(false);
				if (!t.equals(c)) {
					cache.put(id, t); // update to new instance
					news.add(t);
				}
			}
		}
		
		int size = news.size();
		if (size != 0) sql.updateByCaches(news);
		news.clear();
		return size;
	}
	
	public synchronized int syncWithDatas(Iterable<D> list) {
		LinkedList<D> news = new LinkedList<>();
		for (D t : list) {
			if (t == null) continue;
			K id = getDataId(t);
			if (id == null) continue;
			
			C c = cache.get(id);
			// Unlike syncWithCaches, new keys are inserted too. If the cache holds 1 and data
			// arrives for 1, converting to an equal entry, and for 2, only 2 is stored and passed
			// to replace, so 1 is returned; a null conversion leaves the map as is.
			C n = dataToCache(t);
			if (c != null) c.setStale(false);
			if (n != null && !n.equals(c)) {
				cache.put(id, n);
				news.add(t);
			}
		}
		
		int size = news.size();
		if (size != 0) sql.replace(news);
		news.clear();
		return size;
	}
	
	public synchronized int initCache() {
		cache.clear();
		Iterable<C> list = sql.loadCaches();
		int ret = 0;
		for (C u : list) {
			if (u == null) continue;
			// Later duplicates overwrite earlier ones, yet each still adds to the returned count.
			K id = getCacheId(u);
			if (id != null) {
				cache.put(id, u);
				ret += 1;
			}
		}
		return ret;
	}
	
	public synchronized void initSqlTable() {
		sql.initTable();
	}
	
	protected abstract K getDataId(D data);
	protected abstract K getCacheId(C value);
	protected abstract C dataToCache(D data);
}
