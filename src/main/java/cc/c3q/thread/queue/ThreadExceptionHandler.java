/*
 * Callbacks used when a worker fails: interrupted and runtime return true to end the worker's
 * loop, and exception receives exceptions escaping it.
 */
package cc.c3q.thread.queue;

public interface ThreadExceptionHandler<T extends ThreadQueueBuffer> {
    boolean interrupted( InterruptedException exception, T buffer, QueueThread.Queue<? extends T> queue, QueueManager<? extends T>.Config config );
    boolean runtime( RuntimeException exception, T buffer, QueueThread.Queue<? extends T> queue, QueueManager<? extends T>.Config config );
    void exception( Exception exception );
}
