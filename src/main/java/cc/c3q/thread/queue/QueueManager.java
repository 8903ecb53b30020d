/*
 * Owns a fixed set of worker threads that share one Config and are steered only through it: the
 * paused flag, the active-thread count and the current queue. Each setter writes a volatile field,
 * then calls n() on the matching SyncLock so that workers blocked in w() recheck it. Workers start
 * paused, with no queue and an active count of zero, so nothing runs until a queue is set,
 * setPause(false) is called and the count is raised.
 */
package cc.c3q.thread.queue;

public class QueueManager<T extends ThreadQueueBuffer> {
    public class Config {
        public final ThreadExceptionHandler<? super T> excetion;
        public final int threadNum;

        public final SyncLock pauseLock = new SyncLock();
        public final SyncLock activeNumLock = new SyncLock();

        /**
         * When nonzero, a worker waits this many milliseconds on pauseLock before each job; a
         * notify from setPause or setQueue cuts the wait short.
         */
        public volatile long delayPerJob  = 0L;
        /**
         * Milliseconds a worker waits for a push when it finds no item; 0 waits until notified.
         */
        public volatile long maxBlockTime = 1000L;

        protected volatile boolean paused = true;
        /**
         * A worker runs only while its serial, counted from 1, is at most this value, so 0 idles
         * every worker.
         */
        protected volatile int activeThreadNum = 0;
        protected volatile QueueThread.Queue<T> queue = null;

        public Config( int threadNum, ThreadExceptionHandler<? super T> excetion ) {
            this.excetion = excetion;
            this.threadNum = threadNum;
        }

        public boolean isPaused() {
            return paused;
        }

        public int getActiveThreadNum() {
            return activeThreadNum;
        }

        public QueueThread.Queue<T> getQueue() {
            return queue;
        }
    }

    public final QueueManager<T>.Config config;
    protected final Thread[] threads;

    public QueueManager() {
        this(  Runtime.getRuntime().availableProcessors()  );
    }

    public QueueManager( int threadNum ) {
        this( threadNum, new DefaultExceptionHandler<>() );
    }

    public QueueManager( int threadNum, ThreadExceptionHandler<? super T> exception ) {
        config = new Config( threadNum, exception );
        threads = new Thread[ threadNum ];

        // create all workers first, then start them
        for( int i = 0 ; i < threads.length ; ++i )
            threads[ i ] = new Thread( new QueueThread<>( i + 1, config ) );

        for( int i = 0 ; i < threads.length ; ++i )
            threads[ i ].start();
    }

    /**
     * could not use this to reuse this thread group
     */
    public synchronized void destroy() {
        for( int i = 0 ; i < threads.length ; ++i ) {
            if( threads[ i ] != null ) {
                // The worker gets an InterruptedException from its next wait, and its handler
                // decides whether it stops.
                threads[ i ].interrupt();
                // Nulled slots make a second call skip those threads.
                threads[ i ] = null;
            }
        }
    }

    public synchronized void setPause( boolean pause ) {
        config.paused = pause;
        config.pauseLock.n();
    }

    public synchronized void setActiveThreadNum() {
        // The no-argument form activates every worker.
        setActiveThreadNum( threads.length );
    }

    public synchronized void setActiveThreadNum( int num ) {
        config.activeThreadNum = num;
        config.activeNumLock.n();
    }

    public synchronized void setQueue( QueueThread.Queue<? extends T> queue ) {
        // Keeping the prior state lets a paused manager stay paused, with workers only woken to
        // see the new queue, and lets a running one resume afterwards.
        boolean prePaused = config.paused;
        if( !prePaused ) setPause( true );

        QueueThread.Queue<T> old = config.queue;
        config.queue = ( QueueThread.Queue<T> )queue;

        // wake threads still waiting on the old queue
        if( old != null )
            old.inPushLock.n();

        // restore or start
        if( prePaused )
            config.pauseLock.n();
        else
            setPause( false );
    }

    public QueueThread.Queue<T> generateQueue() {
        return new QueueThread.Queue<>();
    }

    /**
     * doneSize bounds the done queue; workers block in donePush while it is full.
     */
    public QueueThread.Queue<T> generateQueue( int doneSize ) {
        return new QueueThread.Queue<>( doneSize );
    }
}
