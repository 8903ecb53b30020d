/*
 * Drives a QueueManager whose worker threads take Square buffers from a queue made by
 * generateQueue, call handle on each one, and push it to the queue's done side only when handle
 * returns true. Workers take nothing while the manager is paused or has no active thread, and
 * setQueue moves them onto a different queue. destroy runs after each test, so no worker thread
 * outlives it.
 */
package cc.c3q.thread.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class QueueManagerTest {
	/**
	 * handle stores its result and the name of the thread that ran it, and its return value
	 * decides whether the buffer reaches done.
	 */
	static class Square implements ThreadQueueBuffer {
		final int in;
		final boolean keep;
		/**
		 * These fields are volatile because a worker thread writes them and the test thread reads
		 * them.
		 */
		volatile int out;
		volatile String thread;

		Square(int in, boolean keep) {
			this.in = in;
			this.keep = keep;
		}

		@Override
		public boolean handle(Object[] cache) {
			out = in * in;
			thread = Thread.currentThread().getName();
			return keep;
		}
	}

	final QueueManager<Square> manager = new QueueManager<>(2);

	@AfterEach
	void destroy() {
		manager.destroy();
	}

	@Test
	void workersHandleQueuedBuffersAndDropRefusedOnes() throws InterruptedException {
		QueueThread.Queue<Square> queue = manager.generateQueue();
		manager.setQueue(queue);
		manager.setActiveThreadNum();
		manager.setPause(false);
		Square dropped = new Square(9, false);
		// This buffer returns false, so it is still handled (out becomes 81) but never appears in
		// done; the empty poll after the 40 results confirms this.
		queue.inPush(dropped);
		Set<Integer> outs = new HashSet<>();
		for (int i = 1; i <= 40; i++) queue.inPush(new Square(i, true));
		for (int i = 1; i <= 40; i++) {
			Square done = queue.donePoll();
			outs.add(done.out);
			// Every buffer is handled on a worker thread, never on the test thread.
			assertFalse(done.thread.equals(Thread.currentThread().getName()));
		}
		// Forty distinct squares show that each kept buffer came through exactly once.
		assertEquals(40, outs.size());
		assertTrue(outs.contains(1600));
		assertNull(queue.done.poll(200, TimeUnit.MILLISECONDS));
		assertEquals(81, dropped.out);
	}

	@Test
	void nothingIsTakenWhilePausedOrWithNoActiveWorker() throws InterruptedException {
		QueueThread.Queue<Square> queue = manager.generateQueue();
		manager.setQueue(queue);
		manager.setActiveThreadNum();
		Square paused = new Square(3, true);
		queue.inPush(paused);
		// Pause is never cleared here, so nothing is taken within 300 ms and out stays 0.
		assertNull(queue.done.poll(300, TimeUnit.MILLISECONDS));
		assertEquals(0, paused.out);

		// Unpausing with zero active threads still takes nothing; raising the count to 1 releases
		// the same waiting buffer, which comes out as 3 * 3 = 9.
		manager.setActiveThreadNum(0);
		manager.setPause(false);
		assertNull(queue.done.poll(300, TimeUnit.MILLISECONDS));
		manager.setActiveThreadNum(1);
		assertSame(paused, queue.donePoll());
		assertEquals(9, paused.out);
	}

	@Test
	void setQueueMovesTheWorkersAndDestroyEndsThem() throws InterruptedException {
		QueueThread.Queue<Square> first = manager.generateQueue(4);
		QueueThread.Queue<Square> second = manager.generateQueue();
		manager.setActiveThreadNum();
		manager.setPause(false);
		manager.setQueue(first);
		first.inPush(new Square(2, true));
		assertEquals(4, first.donePoll().out);
		manager.setQueue(second);
		assertSame(second, manager.config.getQueue());
		// Once the workers are on second, the buffer pushed to first is never handled, while
		// second yields 6 * 6 = 36.
		first.inPush(new Square(5, true));
		second.inPush(new Square(6, true));
		assertEquals(36, second.donePoll().out);
		assertNull(first.done.poll(300, TimeUnit.MILLISECONDS));

		// The thread array is cloned before destroy so that each worker can still be joined, with
		// up to 5 s each, and checked as dead.
		Thread[] threads = manager.threads.clone();
		manager.destroy();
		for (Thread thread : threads) {
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
	}
}
