/*
 * Turns a JGAP population into fitness values by evaluating each chromosome's objectives on worker
 * threads and then ranking the results. evaluate pushes one pooled QueueBuffer per chromosome into
 * this instance's queue, waits for the same number of finished buffers, and collects their Unit
 * results. When weights were given, calc shifts and normalizes the objective vectors, sorts them
 * into Pareto fronts and encodes each front as an integer level plus a fraction. Without weights,
 * calcSingle ranks by the single objective. The static helpers read that encoding back.
 */
package cc.c3q.algo.evolve.fms.nsga.svc;

import cc.c3q.algo.evolve.fms.nsga.tool.ParetoSort4;
import cc.c3q.algo.evolve.fms.nsga.tool.Unit;
import cc.c3q.algo.evolve.fms.nsga.tool.Util;
import cc.c3q.thread.queue.QueueManager;
import cc.c3q.thread.queue.QueueThread;
import cc.c3q.thread.queue.ThreadQueueBuffer;
import cc.c3q.thread.queue.pool.ObjectPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jgap.BulkFitnessFunction;
import org.jgap.IChromosome;
import org.jgap.Population;

/**
 * 参考：
 * ( Deb 2002, Deb and Jain 2014, Jain and Deb 2014)
 */
public class NsgaBulkFitness extends BulkFitnessFunction {

	private static final long serialVersionUID = -5730873437839370005L;
	
	/**
	 * A null value selects single-objective mode in evaluate; referencePoints is null in exactly
	 * the same case.
	 */
	public final double[] finalNormWeight;
	public final double[][] referencePoints;
	public final NsgaObjective objective;
	public final QueueManager<ThreadQueueBuffer> threadManager;
	public final ParetoSort4<IChromosome> paretoSort;
	protected final QueueThread.Queue<QueueBuffer> queue;
	
	/**
	 * -1 makes workers use the one-argument getTotalObjective, so the last gene is used; a value
	 * of 0 or more is passed on as the gene index to stop at.
	 */
	protected int geneOperateIndex = -1;
	
	/**
	 * Non-Pareto级别起始声明
	 * <p>Fitness is encoded as an integer level plus a fraction below one; level topFitness marks
	 * the first Pareto front, each later front is one lower.</p>
	 */
	public static final int topFitness = 100000;
	
	/**
	 * 构造函数
	 * 
	 * @param popSize 群体大小
	 * @param finalWeight 非优级别叠加系数
	 * @param objective 目标函数
	 * @param threadManager 并发管理器
	 */
	public NsgaBulkFitness(int popSize, double[] finalWeight, NsgaObjective objective, 
			QueueManager<ThreadQueueBuffer> threadManager) {
		super();
		
		this.objective = objective;
		this.threadManager = threadManager;
		this.finalNormWeight = finalWeight == null ? null : weightNormalize(finalWeight);
		this.referencePoints = finalWeight == null ? null : generateReferencePoints(finalNormWeight);
		
		/*
		 * 预分配qSize，为群体大小的3倍
		 */
		this.paretoSort = new ParetoSort4<>(popSize * 3, threadManager);
		
		this.queue = new QueueThread.Queue<QueueBuffer>(); 
		// The factory resets a recycled buffer, or builds a new one when it receives null.
		this.queue.pool = new ObjectPool<>((t)->{if (t != null) return t.reset(); else return new QueueBuffer();});
	}
		
	public void poolReset() {
		this.paretoSort.poolReset();
		this.queue.pool.reset();
	}

	/**
	 * Returns a copy scaled so its entries sum to one, e.g. {1, 3} becomes {0.25, 0.75}; the
	 * caller's array is left unchanged.
	 */
	protected static double[] weightNormalize(double[] finalWeight) {
		double[] weight = Arrays.copyOf(finalWeight, finalWeight.length);
			
		double sum = 0;
		for (int i = 0; i < weight.length; i++) {
			sum += weight[i];
		}		
		for (int i = 0; i < weight.length; i++) {
			weight[i] /= sum;
		}
		
		return weight;
	}
	
	protected static double[][] generateReferencePoints(double[] finalNormWeight) {
		int dimension = finalNormWeight.length;
		/*
		 * <code>
		 * // Dim3 + IDim50 = POPSIZE 100   IDim100 = POPSIZE：196
		 * // Dim4 + IDim13 = POPSIZE 95    IDim13 = POPSIZE：105
		 * // Dim5 + IDim6 = POPSIZE 126    IDim7 = POPSIZE：120
		 * // Dim6 + IDim4 = POPSIZE 126    IDim5 = POPSIZE：126
		 * </code>
		 */
		double[][] referencePoints = Util.generateReferencePoints(dimension, 1 + 100 / dimension);
		
		//调整参考点，使用归一化后的权重值为参考指向
		Util.reshapeReferencePoints(referencePoints, finalNormWeight); 
		
		return referencePoints;
	}

	public int getGeneOperateIndex() {
		return geneOperateIndex;
	}

	public void setGeneOperateIndex(int index) {
		geneOperateIndex = index;
	}
	
	@Override
	public void evaluate(Population a_chromosomes) {
		ArrayList<Unit<IChromosome>> units = new ArrayList<>(a_chromosomes.size());
		int count = 0;
		// The manager is pointed at this queue before any push, so the workers pick up these
		// buffers.
		this.threadManager.setQueue(this.queue);
		for (IChromosome chromosome : (List<IChromosome>) a_chromosomes.getChromosomes()) {
			QueueBuffer buffer = this.queue.pool.alloc();
			buffer.geneOperateIndex = this.geneOperateIndex;
			buffer.sample = this.objective;
			buffer.in = chromosome;
			this.queue.inPush(buffer);
			count++;
		}
		
		try {
			// Exactly as many buffers are taken back as were pushed. Each one goes back to the
			// pool once its Unit has been read, so the next evaluate call can reuse it.
			while (count-- != 0) {
				QueueBuffer buffer = this.queue.donePoll();
				units.add(buffer.out);
				this.queue.pool.free(buffer);
			}
		} catch (InterruptedException e) {
			// evaluate cannot declare InterruptedException, so it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		
		if (this.finalNormWeight != null) calc(units);
		else calcSingle(units);
		
		units.clear();
	}	
	
	/**
	 * 单目标函数计算
	 * 
	 * @param units 染色体目标函数值列表
	 * @return 级别
	 */
	protected int calcSingle(List<Unit<IChromosome>> units) {		
		//按降序排
		units.sort((a, b)->{
			double va = a.values[0];
			double vb = b.values[0];
			// The negated comparison sorts from largest to smallest value, so the best single
			// objective comes first.
			return - (va == vb ? 0 : (va < vb ? -1 : 1));
		}); 
		
		//赋予适应度
		int levelFitness = topFitness;
		// An empty population makes this get(0) throw.
		double current = units.get(0).values[0];
		for (Unit<IChromosome> unit : units) {
			final double val = unit.values[0];
			// Equal values share a level, and each new distinct value lowers the level by one. For
			// example, values -5, -5, -7 get 100000+1/7, 100000+1/7 and 99999+1/9, and the method
			// returns 2.
			if (current != val) {
				current = val;
				levelFitness--;
			}
			unit.data.setFitnessValueDirectly(levelFitness + 1 / (2 - val));
		}
		
		//返回级别
		return (topFitness + 1) - levelFitness;
	}
	
	/**
	 * Drops the integer level and keeps the fraction, e.g. 99999.25 gives 0.25.
	 */
	public static double getTrueFitness(double fitness) {
		return fitness - (long)fitness;
	}
	
	/**
	 * 多目标函数计算
	 * 
	 * @param units 染色体目标函数值列表
	 * @return 级别
	 */
	protected int calc(List<Unit<IChromosome>> units) {
		//理想点的获取和标准化
		final double[] idealPoint = Util.getIdealPoint(units);
		Util.ZeroToIdealPoint(units, idealPoint);
		Util.normalizeMax(units);
				
		//非支配排序
		final List<List<Unit<IChromosome>>> sortedUnits = this.paretoSort.concurrentSort(units);  
				
		// The check allows at most 99999 fronts, which keeps the last front's level at 2 or above.
		if (topFitness <= sortedUnits.size()) throw new IllegalArgumentException();
				
		//赋予适应度
		int levelFitness = topFitness;
		for (List<Unit<IChromosome>> list : sortedUnits) {
			double fitness = 0;
			for (Unit<IChromosome> unit : list) {
				if (levelFitness == topFitness) {			
					// In the first front the fraction is s/(1+s) for the weighted sum s, e.g. s =
					// 1 gives 100000.5.
					double val = Util.vdot(this.finalNormWeight, unit.values); //加权和法
					fitness = levelFitness + val / (1 + val);		
				} else {
					double minDistance = Util.minDistance(this.referencePoints, unit.values); //聚类参考距离
					// In later fronts the fraction 9/(10+d) shrinks as the distance d to the
					// nearest reference point grows: d = 0 gives 0.9 and d = 8 gives 0.5.
					fitness = levelFitness + 9.0 / (10.0 + minDistance);	
				}
				unit.data.setFitnessValueDirectly(fitness);
			}
			levelFitness--;
		}
		
		return sortedUnits.size();
	}

	public static boolean isParetoBest(IChromosome chromosome) {
		// Only first-front fitness values reach topFitness, since later fronts start one lower and
		// their fraction is below one; the ideal point's weighted sum is 0, giving exactly
		// topFitness.
		return chromosome.getFitnessValue() >= topFitness;
	}
	
	public static ArrayList<IChromosome> selectParetoBest(List<IChromosome> chromosomes) {
		ArrayList<IChromosome> best = new ArrayList<>();
		for (IChromosome chromosome : chromosomes) {
			if (isParetoBest(chromosome)) {
				best.add(chromosome);
			}				
		}
		return best;
	}
	
	/**
	 * Carries one chromosome to a worker and brings its objective Unit back.
	 */
	protected static class QueueBuffer implements ThreadQueueBuffer {
		
		public int geneOperateIndex = -1;
		public NsgaObjective sample;
		public IChromosome in;
		public Unit<IChromosome> out;	
		
		public NsgaObjective initCache(Object[] cache) {
			// The objective copy is created once per cache array and then reused. newInstance
			// gives each copy its own timetable, so workers never reset the shared sample's
			// timetable.
			if (cache[0] == null) 
				cache[0] = sample.newInstance();
			return (NsgaObjective) cache[0];
		}

		@Override
		public boolean handle(Object[] cache) {
			final NsgaObjective objective = initCache(cache);		
			
			double[] values = null;
			
			if (this.geneOperateIndex >= 0) values = objective.getTotalObjective(in, this.geneOperateIndex);
			else values = objective.getTotalObjective(in);
			
			out = new Unit<IChromosome>(in, values);
			return true;
		}
		/**
		 * Clearing the references stops a pooled buffer from keeping the chromosome or its Unit
		 * reachable.
		 */
		public QueueBuffer reset() {
			geneOperateIndex = -1;
			sample = null;
			in = null;
			out = null;
			return this;
		}
	}
}
