/*
 * Storage operations a SqlCacheModel delegates to: table setup, truncation, key deletion, bulk
 * writes of raw data or cache entries, and loading.
 */
package cc.c3q.mysql.cacheModel;

import java.util.Collection;

public interface SqlCacheHandler<K, C extends SqlCache, D> {
	abstract void initTable();
	abstract int truncate();
	
	abstract int delete(Collection<K> ids);
	abstract int replace(Collection<D> datas);
	abstract int updateByCaches(Collection<C> caches);
	abstract Iterable<C> loadCaches();
}
