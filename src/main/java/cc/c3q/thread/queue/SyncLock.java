package cc.c3q.thread.queue;

/**
 * Monitor wrapper; w and n lock this object, so callers may also hold it around checks.
 */
public class SyncLock {
    public synchronized void w() throws InterruptedException {
        wait();
    }

    /**
     * @param time maximum wait in milliseconds, 0 waits until notified
     * @throws InterruptedException
     */
    public synchronized void w( long time ) throws InterruptedException {
        wait( time );
    }

    public synchronized void n() {
        notifyAll();
    }

    /**
     * Wakes at most num waiters one by one; a negative num never reaches 0 and loops until it
     * wraps around.
     */
    public synchronized void n( int num ) {
        while( num-- != 0 ) notify();
    }
}
