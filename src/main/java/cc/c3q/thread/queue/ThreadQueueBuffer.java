package cc.c3q.thread.queue;

public interface ThreadQueueBuffer {
    /**
     * @param cache per-thread cache, its element is reset to null whenever the thread switches to another queue
     * @return true to put this buffer into the done queue, false to skip it
     */
    boolean handle( Object[] cache );
}
