/*
 * Pairs chromosomes for crossover and runs each pair through the inherited queue. Both offspring
 * of each pair are added to the candidate list. operateRate scales how many chromosomes take part.
 */
package cc.c3q.algo.evolve.fms.genesvc2;

import cc.c3q.algo.evolve.fms.nsga.tool.Util;
import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;

import java.util.List;

import org.jgap.Configuration;
import org.jgap.IChromosome;
import org.jgap.Population;

public abstract class CrossoverConcurrentOperator extends ConcurrentGeneticOperator {
	private static final long serialVersionUID = 4631840620983085486L;

	public volatile double operateRate = 1.0d;

	public CrossoverConcurrentOperator(Configuration conf,FMSGeneTool geneTool) {
		super(conf, geneTool);
	}
	
	@Override
	public void operate(Population a_population, List a_candidateChromosomes) {
		int size = Math.min(conf.getPopulationSize(), a_population.size());
		// &~1 rounds down to an even count so every pair has two members; e.g. 11 chromosomes at
		// rate 0.5 give 5, then 4, which is two pairs.
		size = ((int)(size*operateRate))&(~1) ;
		IChromosome[] chromosomes = new IChromosome[a_population.size()];
		chromosomes = (IChromosome[]) a_population.getChromosomes().toArray(chromosomes);
		// The array is shuffled using size, and only the first size entries are then paired in
		// order.
		Util.cardShuffling(conf.getRandomGenerator(), chromosomes, size);
		// The thread manager must be bound to this operator's queue before any buffer is pushed.
		geneTool.threadManager.setQueue(queue);
		int count = 0;
		for (int i = 0; i < size; i+=2) {
			QueueBuffer buffer = queue.pool.alloc();
			buffer.operator = this;
			buffer.in1 = chromosomes[i];
			buffer.in2 = chromosomes[i+1];
			queue.inPush(buffer);
			count++;
		}
		try {
			// Polls exactly as many results as were pushed, then returns each buffer to the pool
			// after taking its outputs.
			while (count-- != 0) {
				QueueBuffer buffer = queue.donePoll();
				a_candidateChromosomes.add(buffer.out1);
				a_candidateChromosomes.add(buffer.out2);
				queue.pool.free(buffer);
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
