package cc.c3q.mysql.cacheModel;

/**
 * A cached row; SqlCacheModel marks it stale before a sync and drops it when no sync touched it.
 */
public interface SqlCache {
	abstract void setStale(boolean stale);
	/**
	 * Still true after a sync means no sync touched the row.
	 */
	abstract boolean isStale();
}
