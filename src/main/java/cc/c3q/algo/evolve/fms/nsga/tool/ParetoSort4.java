/*
 * Splits units into Pareto fronts, where a unit covers another when none of its values is smaller
 * and they are not all equal, so larger values are better. Each unit gets a pooled Node that holds
 * the indices of the nodes it covers and an atomic count of the nodes covering it. One queued task
 * per node fills these in parallel through the shared QueueManager. Fronts are then peeled off:
 * nodes with a zero count form the next front, and one task per front member lowers the counts of
 * the nodes it covers, collecting those that reach zero.
 */
package cc.c3q.algo.evolve.fms.nsga.tool;

import cc.c3q.thread.queue.QueueManager;
import cc.c3q.thread.queue.QueueThread;
import cc.c3q.thread.queue.ThreadQueueBuffer;
import cc.c3q.thread.queue.pool.ObjectPool;

import gnu.trove.TShortArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ParetoSort4<T> {
	protected final NodePool<T> pool;
	public final QueueManager<ThreadQueueBuffer> threadManager;
	protected final QueueThread.Queue<QueueBuffer<T>> queue;

	public ParetoSort4(int nodeSize, QueueManager<ThreadQueueBuffer> threadManager) {
		this.pool = new NodePool<>(nodeSize);
		this.threadManager = threadManager;

		this.queue = new QueueThread.Queue<QueueBuffer<T>>();
		// Buffers are recycled: the factory resets a returned buffer's fields, or builds a new
		// buffer when it is given null.
		this.queue.pool = new ObjectPool<QueueBuffer<T>>(t -> t != null ? t.reset() : new QueueBuffer<T>());
	}

	public void poolReset() {
		this.pool.reset();
		this.queue.pool.reset();
	}

	/**
	 * Sorts the units into Pareto fronts, the front covered by no other unit first.
	 */
	public ArrayList<List<Unit<T>>> concurrentSort(List<Unit<T>> units) {
		long t = 0, tA = 0, tB = 0, tC = 0;
		Node<T>[] nodes;
		int queueCount;
		// Covered node indices are stored as shorts, so at most Short.MAX_VALUE units can be
		// sorted.
		if (units.size() > Short.MAX_VALUE) {
			throw new IllegalArgumentException("Overflow");
		}

		/*
		 * Generate Nodes
		 */
		t = System.currentTimeMillis();
		nodes = Node.generate(units, this.pool);

		tA = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();

		/*
		 * Add [i, j] Pairs
		 */
		{
			// Each buffer carries one node plus all nodes, and its handle runs recordComparation
			// for that node. A node's cover list is written only by its own task, while the
			// covered counters are shared and atomic.
			this.threadManager.setQueue(this.queue);
			queueCount = nodes.length;
			QueueBuffer<T> buffer = null;
			for (Node<T> node : nodes) {
				buffer = this.queue.pool.alloc();
				buffer.a = node;
				buffer.nodes = nodes;
				buffer.covers = null;
				buffer.list = null;
				this.queue.inPush(buffer);
			}
			try {
				// Results are polled exactly as many times as tasks were pushed, so this blocks
				// until every comparison is done and returns each buffer to the pool.
				while (queueCount-- != 0) {
					this.queue.pool.free(this.queue.donePoll());
				}
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}

		tB = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();

		int count = 0, total = nodes.length;
		ArrayList<List<Unit<T>>> result = new ArrayList<>();

		ArrayList<Node<T>> list = new ArrayList<>(total);
		// Nodes that no other unit covers form the first front.
		for (Node<T> node : nodes) {
			if (node.getCovered() == 0) {
				list.add(node);
			}
		}
		while (count != total) {
			int arrSize = list.size();
			// Units remain but no node has reached a zero count, so the counts are inconsistent
			// and sorting cannot go on.
			if (arrSize == 0) {
				throw new IllegalStateException();
			}

			/*
			 * Generate Sort List
			 */
			{
				ArrayList<Unit<T>> us = new ArrayList<>(arrSize);
				for (Node<T> node : list) {
					us.add(node.unit);
				}
				result.add(us);
				count += arrSize;
			}

			/*
			 * Decrease Pair
			 */
			{
				/*
				 * Prepare
				 */

				this.threadManager.setPause(true);

				/*
				 * Process
				 */
				queueCount = arrSize;
				// The tasks carry this same list and append nodes to it as those nodes become
				// uncovered. It is cleared here, before setPause(false), so the current front is
				// gone before the next front's members are added.
				for (Node<T> node : list) {
					QueueBuffer<T> buffer = this.queue.pool.alloc();
					buffer.a = null;
					buffer.nodes = nodes;
					buffer.covers = node.getCovers();
					buffer.list = list;
					this.queue.inPush(buffer);
				}
				list.clear();

				this.threadManager.setPause(false);

				/*
				 * Wait
				 */
				try {
					while (queueCount-- != 0) {
						this.queue.pool.free(this.queue.donePoll());
					}
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		// After the last front every count has reached zero, so no task should have appended more
		// nodes.
		if (list.size() != 0) {
			throw new IllegalStateException();
		}

		tC = System.currentTimeMillis() - t;

		Node.release(nodes, this.pool);

		System.out.println(String.format("ParetoSort: %dms %dms %dms", tA, tB, tC));
		return result;
	}

	/**
	 * Lowers the count of every node this front member covers. A node whose count reaches zero
	 * here has lost its last coverer and joins the next front. Several tasks append at once, hence
	 * the lock on the list.
	 */
	protected static <T> void decreaseCoverd(List<Node<T>> list, NodeArray covers, Node<T>[] nodes) {
		for (short j = 0; j < covers.size(); j++) {
			short index = covers.getQuick(j);
			Node<T> node = nodes[index];
			int rst = node.decreaseCovered();
			if (rst == 0) {
				synchronized (list) {
					list.add(node);
				}
			}
		}
	}

	/**
	 * Compares a with every other node. Example: with a={3,2} and b={1,2}, no value of a is
	 * smaller and the two differ, so b's index goes into a's covers and b's count rises. With
	 * a={1,1} and b={1,1}, neither covers the other.
	 */
	protected static <T> void recordComparation(Node<T> a, Node<T>[] nodes) {
		double[] va = a.unit.values;
		for (short j = 0; j < nodes.length; j++) {
			Node<T> b = nodes[j];
			if (a == b) {
				continue;
			}
			double[] vb = b.unit.values;
			boolean isCover = true;
			for (int k = 0; k < va.length; k++) {
				if (va[k] < vb[k]) {
					isCover = false;
					break;
				}
			}
			if (isCover) {
				boolean isEqual = true;
				for (int k = 0; k < va.length; k++) {
					if (va[k] != vb[k]) {
						isEqual = false;
						break;
					}
				}
				if (!isEqual) {
					a.addCover(j);
					b.increaseCovered();
				}
			}
		}
	}

	protected static class Node<T> {
		protected final NodeArray covers;
		/**
		 * Number of nodes covering this one; it is atomic because many comparison and decrease
		 * tasks change it at the same time.
		 */
		protected final AtomicInteger covered;
		protected Unit<T> unit;

		public Node(int initSize) {
			this(initSize, null);
		}

		public Node(int initSize, Unit<T> unit) {
			this.covers = new NodeArray(initSize);
			this.covered = new AtomicInteger(0);
			this.unit = unit;
		}

		public Node<T> reset() {
			this.covers.resetQuick();
			this.covered.set(0);
			this.unit = null;
			return this;
		}

		public void addCover(short index) {
			this.covers.add(index);
		}

		public NodeArray getCovers() {
			return this.covers;
		}

		public Unit<T> getUnit() {
			return this.unit;
		}

		public void setUnit(Unit<T> unit) {
			this.unit = unit;
		}

		public int getCovered() {
			return this.covered.get();
		}

		public void setCovered(int covered) {
			this.covered.set(covered);
		}

		public int increaseCovered() {
			return this.covered.incrementAndGet();
		}

		public int decreaseCovered() {
			return this.covered.decrementAndGet();
		}

		@Override
		public String toString() {
			return "Node [covered=" + covered + ", covers=" + covers.size() + "]";
		}

		public static <T> Node<T>[] generate(List<Unit<T>> list, NodePool<T> pool) {
			@SuppressWarnings("unchecked")
			Node<T>[] nodes = new Node[list.size()];
			int count = 0;
			for (Unit<T> unit : list) {
				nodes[count++] = pool.alloc(unit);
			}
			return nodes;
		}

		public static <T> void release(Node<T>[] nodes, NodePool<T> pool) {
			pool.free(nodes);
		}
	}

	protected static class NodeArray extends TShortArrayList {

		public NodeArray() {
			super();
		}

		public NodeArray(int capacity) {
			super(capacity);
		}
	}

	protected static class QueueBuffer<T> implements ThreadQueueBuffer {
		public Node<T> a;
		public Node<T>[] nodes;
		public List<Node<T>> list;
		public NodeArray covers;

		public QueueBuffer() {

		}

		public QueueBuffer<T> reset() {
			this.a = null;
			this.nodes = null;
			this.list = null;
			this.covers = null;
			return this;
		}

		@Override
		public boolean handle(Object[] cache) {
			if (this.a != null) {
				recordComparation(this.a, this.nodes);
			} else {
				decreaseCoverd(this.list, this.covers, this.nodes);
			}
			return true;
		}

		@Override
		public String toString() {
			return "QueueBuffer [i_a=" + a + "]";
		}
	}

	protected static class NodePool<T> extends ObjectPool<Node<T>> {
		public final int nodeSize;

		public NodePool(int nodeSize) {
			// nodeSize is the starting capacity of each new node's cover list; reused nodes are
			// reset instead.
			super(t -> t != null ? t.reset() : new Node<T>(nodeSize));
			this.nodeSize = nodeSize;
		}

		public Node<T> alloc(Unit<T> unit) {
			Node<T> node = super.alloc();
			node.setUnit(unit);
			return node;
		}
	}
}
