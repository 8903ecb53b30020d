/*
 * Adds a work queue so subclasses can process chromosomes on worker threads. A caller takes a
 * QueueBuffer from the queue's pool, sets operator and inputs, and pushes it. A worker then calls
 * handle with its own cache array; handle clones the inputs and applies operate to the clones, not
 * to the inputs. Finished buffers go back to the pool, whose factory clears them with reset.
 */
package cc.c3q.algo.evolve.fms.genesvc2;

import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;
import cc.c3q.algo.evolve.fms.svc.PartTimetable;
import cc.c3q.thread.queue.QueueThread;
import cc.c3q.thread.queue.ThreadQueueBuffer;
import cc.c3q.thread.queue.pool.ObjectPool;

import lombok.SneakyThrows;

import org.jgap.Configuration;
import org.jgap.IChromosome;

public abstract class ConcurrentGeneticOperator extends BaseGeneticOperator {
	private static final long serialVersionUID = 1453040736113990129L;

	/**
	 * Per-thread scratch kept in slot 0 of the worker's cache array, so arrays and the timetable
	 * are reused across jobs on that thread.
	 */
	public static class ThreadCache {
		public short[][] temps;
		public PartTimetable ptb;
	}
	
	protected static class QueueBuffer implements ThreadQueueBuffer {
		public ConcurrentGeneticOperator operator;
		
		public IChromosome in1;
		public IChromosome in2;
		public IChromosome out1;
		public IChromosome out2;

		public QueueBuffer() {
			reset();
		}
				
		protected ThreadCache initCache(Object[] cache){
			ThreadCache cc = (ThreadCache) cache[0];
			if(cc == null) {
				cc = new ThreadCache();
				cache[0] = cc;
			}
			// Reallocated when missing or shorter than the current gene length. There are three
			// rows of geneLength shorts, and CrossoverPOX uses rows 1 and 2.
			if(cc.temps == null || cc.temps[0].length < operator.geneLength)
				cc.temps = new short[3][operator.geneLength];
			// Created once per thread and never replaced, so threads do not share a timetable.
			if(cc.ptb == null) 
				cc.ptb = new PartTimetable(operator.geneTool.partManager, operator.geneTool.deviceManager);
			return cc;
		}
		
		@Override
		@SneakyThrows
		public boolean handle(Object[] cache) {
			ThreadCache cc = initCache(cache);//获取或缓存
			// A null input gives a null output, and operate then receives null for that
			// chromosome.
			out1 = in1==null?null:(IChromosome) in1.clone();
			out2 = in2==null?null:(IChromosome) in2.clone();
			operator.operate(out1, out2, cc);
			return true;
		}

		/**
		 * Clears every field so a pooled buffer holds no chromosome references. It returns this so
		 * the pool's factory can reuse it directly.
		 */
		public QueueBuffer reset() {
			operator = null;
			in1 = null;
			in2 = null;
			out1 = null;
			out2 = null;
			return this;
		}
	}
	
	protected final QueueThread.Queue<QueueBuffer> queue = new QueueThread.Queue<>();

	public ConcurrentGeneticOperator(Configuration conf,FMSGeneTool geneTool) {
		super(conf, geneTool);
		// The factory resets a recycled buffer, or creates a new one when it is given null.
		queue.pool = new ObjectPool<>((buf) -> {return buf != null?buf.reset():new QueueBuffer();});
	}

	
	public void poolReset() {
		queue.pool.reset();
	}
	
	public abstract void operate(IChromosome c1, IChromosome c2, ThreadCache cc);
}
