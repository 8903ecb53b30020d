/*
 * Holds the result of one scheduling run: its population size, a generation time, a mutation rate,
 * and a list of DataUnit entries. Example scans the list for the highest objective[0] and prints
 * the first entry as the default schedule.
 */
package cc.c3q.algo.evolve.fms.bean;

import java.util.List;

import org.jgap.IChromosome;

/**
 * 计算结果：每一代记录一个 DataUnit
 */
public class FMSCalcResult {
	public int populationSize;
	public long timeGenerate;
	public double mutationRate;
	/**
	 * The constructor stores the caller's list by reference, so later changes to that list show up
	 * here.
	 */
	public final List<DataUnit> data;
	
	public FMSCalcResult(int populationSize, long timeGenerate, double mutationRate, List<DataUnit> data) {
		this.populationSize = populationSize;
		this.timeGenerate = timeGenerate;
		this.mutationRate = mutationRate;
		this.data = data;
	}
	
	/**
	 * One generation: its time, rate, fitness, and the fittest chromosome with its objectives.
	 */
	public static class DataUnit {
		public final long timeOffset;
		public final double mutationRate;
		public final double trueFit;
		public final double trueAvg;
		/**
		 * Objective values of the recorded chromosome; in Example, objective[0] is a negated end
		 * time, so a larger value means an earlier finish.
		 */
		public final double[] objective;
		public final IChromosome chromosome;
		
		public DataUnit(long timeOffset, double mutationRate, double trueFit, double trueAvg,
				double[] objective, IChromosome chromosome) {
			this.timeOffset = timeOffset;
			this.mutationRate = mutationRate;
			this.trueFit = trueFit;
			this.trueAvg = trueAvg;
			this.objective = objective;
			this.chromosome = chromosome;
		}
	}
}
