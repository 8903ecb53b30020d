/*
 * Handles worker failures: an interrupt ends the worker quietly, while a runtime exception or one
 * escaping the worker prints the stack trace and thread name, then exits the JVM with status -1.
 */
package cc.c3q.thread.queue;

public class DefaultExceptionHandler<T extends ThreadQueueBuffer> implements ThreadExceptionHandler<T> {
    public final String exitString = "The process is about to terminate because exception occured in the current thread";

    public boolean interrupted( InterruptedException exception, T buffer, QueueThread.Queue<? extends T> queue, QueueManager<? extends T>.Config config ) {
        // Returning true makes the worker loop break.
        return true;
    }

    public boolean runtime( RuntimeException exception, T buffer, QueueThread.Queue<? extends T> queue, QueueManager<? extends T>.Config config ) {
        exception( exception );
        return true;
    }

    public void exception( Exception exception ) {
        exception.printStackTrace();
        System.out.println( Thread.currentThread().getName() );
        System.out.println( exitString );
        System.exit( -1 );
    }
}
