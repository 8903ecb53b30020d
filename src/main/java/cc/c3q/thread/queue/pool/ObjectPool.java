/*
 * Recycles objects on a stack, and uses the reseter both to build new objects and to clear
 * returned ones.
 */
package cc.c3q.thread.queue.pool;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * freed objects are reset and reused in last-in, first-out order
 *
 * @param <T>
 */
public class ObjectPool<T> {
    public final ObjectReseter<T> reseter;

    protected Deque<T> queue = null;

    public ObjectPool( ObjectReseter<T> reseter ) {
        Objects.requireNonNull( reseter );
        this.reseter = reseter;

        reset();
    }

    public void reset() {
        if( queue != null )
            queue.clear();

        queue = new ArrayDeque<>();
    }

    /**
     * Swaps in a ConcurrentLinkedDeque so several threads can use the pool; pooled objects are
     * dropped.
     */
    public void resetUsingConcurrent() {
        if( queue != null )
            queue.clear();

        queue = new ConcurrentLinkedDeque<>();
    }

    public T alloc() {
        T t = queue.poll();
        // An empty pool calls reset(null), so the reseter must create an object when given null.
        return t != null ? t : reseter.reset( null );
    }

    public void free( T t ) {
        Objects.requireNonNull( t );
        // The reseter's return value is stored, and push puts it on top so the next alloc gets it.
        queue.push( reseter.reset( t ) );
    }

    public void free( T[] t ) {
        for( T t0 : t ) {
            free( t0 );
        }
    }

    public void free( Iterable<T> it ) {
        for( T t0 : it ) {
            free( t0 );
        }
    }

    public int size() {
        return queue.size();
    }
}
