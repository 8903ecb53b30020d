/*
 * Worker loop that pulls buffers from a shared queue and runs them. Each pass reloads the current
 * queue from Config, waits while paused or while its serial exceeds the active count, then polls
 * an item under the queue's inPushLock and waits on that lock when none is present. A buffer whose
 * handle returns true goes to the bounded done queue, where donePoll takes it.
 */
package cc.c3q.thread.queue;

import cc.c3q.thread.queue.pool.ObjectPool;

import java.util.ArrayDeque;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QueueThread<T extends ThreadQueueBuffer> implements Runnable {
    public static class Queue<T> {
        /**
         * notified when an item is pushed or the queue is replaced
         */
        public final SyncLock inPushLock = new SyncLock();

        public ObjectPool<T> pool = null;

        protected BlockingQueue<T> done = null;
        protected java.util.Queue<T> in = null;

        public Queue() {
            // 0x20 gives a done queue of 32 slots.
            this( 0x20 );
        }

        public Queue( int doneSize ) {
            reset( doneSize );
        }

        public void reset( int doneSize ) {
            if( done != null ) done.clear();
            done = new ArrayBlockingQueue<>( doneSize );
            if( in != null ) in.clear();
            in = new ArrayDeque<>();
        }

        public void resetUsingConcurrent( int doneSize ) {
            if( done != null ) done.clear();
            done = new ArrayBlockingQueue<>( doneSize );
            if( in != null ) in.clear();
            in = new ConcurrentLinkedQueue<>();
        }

        protected void donePush( T buffer ) throws InterruptedException {
            // put blocks while the done queue is full, so unread results hold up the worker.
            done.put( buffer );
        }

        public T donePoll() throws InterruptedException {
            return done.take();
        }

        public void inPush( T buffer ) {
            // add the item, then wake waiting workers
            synchronized( in ) { in.offer( buffer ); }
            // Because n() must take the inPushLock monitor, which a worker holds from its empty
            // poll until its wait, this notify cannot slip in between and be lost.
            inPushLock.n();
        }

        /**
         * @return null if there is no item inside
         */
        protected T inPoll() {
            synchronized( in ) { return in.poll(); }
        }
    }

    public final QueueManager<T>.Config config;
    public final int serial;

    public QueueThread( int serial, QueueManager<T>.Config config ) {
        this.serial = serial;
        this.config = config;
    }

    public void main() {
        Object[] cache = new Object[ 1 ];

        QueueManager<T>.Config config = this.config;
        ThreadExceptionHandler<? super T> exception = config.excetion;
        T buffer = null;
        Queue<T> queue = null;

        while( true ) try {
            // pick up the current queue
            if( queue != config.getQueue() ) {
                // If the queue was replaced, the cache is cleared too.
                queue = config.getQueue();
                // reset cache when queue is changed
                cache[ 0 ] = null;
            }

            // check is it paused
            synchronized( config.pauseLock ) {
                // A null queue is handled like a pause.
                if( !config.isPaused() && queue != null ) {
                    if(config.delayPerJob != 0)
                        config.pauseLock.w(config.delayPerJob);
                }
                else {
                    config.pauseLock.w();
                    continue;
                }
            }

            // check is it actived
            synchronized( config.activeNumLock ) {
                // Example: with activeThreadNum 2, serials 1 and 2 go on and serial 3 waits for
                // setActiveThreadNum.
                if( config.getActiveThreadNum() >= serial ) {
                    // this thread is within the active count
                } else {
                    config.activeNumLock.w();
                    continue;
                }
            }

            // get next buffer
            // must sync inPush here to add and get data in sync mode
            synchronized( queue.inPushLock ) {
                // Rechecking pause here means a worker that passed the earlier check takes nothing
                // once setPause or setQueue has paused.
                synchronized( config.pauseLock ) {
                    buffer = config.isPaused() ? null : queue.inPoll();
                }

                if( buffer == null ) {
                    // With the default 1000 a worker rechecks its state at least once a second
                    // without any push.
                    if( config.maxBlockTime == 0 ) queue.inPushLock.w();
                    else queue.inPushLock.w( config.maxBlockTime );
                    continue;
                }
            }

            if( buffer.handle( cache ) )
                queue.donePush( buffer );
            // Cleared so a later exception is not reported with this buffer.
            buffer = null;
        } catch( InterruptedException exc ) {
            if(  exception.interrupted( exc, buffer, queue, config )  )
                break;
        } catch( RuntimeException exc ) {
            if(  exception.runtime( exc, buffer, queue, config )  )
                break;
        }
    }

    @Override
    public void run() {
        try {
            main();
        } catch(Exception exc) {
            // Reached when a handler callback itself throws out of main.
            config.excetion.exception( exc );
        }

    }
}
