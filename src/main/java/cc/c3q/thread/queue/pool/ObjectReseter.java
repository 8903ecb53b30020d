/*
 * Clears the given object for reuse, or creates one when given null.
 */
package cc.c3q.thread.queue.pool;

public interface ObjectReseter<T> {
    T reset( T t );
}
