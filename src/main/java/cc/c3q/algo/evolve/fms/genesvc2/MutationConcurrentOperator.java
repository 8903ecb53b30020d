/*
 * Drives mutation: a shuffled fraction of the population is chosen, and each chosen chromosome
 * goes alone through the inherited queue. Each mutated clone is added to the candidates. The pair
 * form of operate forwards to the single-chromosome form, so in2 stays null.
 */
package cc.c3q.algo.evolve.fms.genesvc2;

import cc.c3q.algo.evolve.fms.nsga.tool.Util;
import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;

import java.util.List;

import org.jgap.Configuration;
import org.jgap.IChromosome;
import org.jgap.Population;

public abstract class MutationConcurrentOperator  extends ConcurrentGeneticOperator {
	private static final long serialVersionUID = -5714192182697867315L;
	
	public volatile double operateRate = 1.0d;

	public MutationConcurrentOperator(Configuration conf,FMSGeneTool geneTool) {
		super(conf, geneTool);
	}

	@Override
	public void operate(Population a_population, List a_candidateChromosomes) {
		int size = Math.min(conf.getPopulationSize(), a_population.size());
		// Unlike crossover, there is no rounding to even; e.g. 10 chromosomes at rate 0.35 give 3.
		size = (int)(size*operateRate);
		IChromosome[] chromosomes = new IChromosome[a_population.size()];
		chromosomes = (IChromosome[]) a_population.getChromosomes().toArray(chromosomes);
		Util.cardShuffling(conf.getRandomGenerator(), chromosomes, size);
		geneTool.threadManager.setQueue(queue);
		int count = 0;
		for (int i = 0; i < size; i++) {
			QueueBuffer buffer = queue.pool.alloc();
			buffer.operator = this;
			buffer.in1 = chromosomes[i];
			queue.inPush(buffer);
			count++;
		}
		try {
			// Only out1 is collected; out2 is null because in2 was cleared by reset and never set.
			while (count-- != 0) {
				QueueBuffer buffer = queue.donePoll();
				a_candidateChromosomes.add(buffer.out1);
				queue.pool.free(buffer);
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void operate(IChromosome c1, IChromosome c2, ThreadCache cc) {
		operate(c1, cc);
	}

	/**
	 * Implementations change the given clone in place. cc is the worker thread's scratch.
	 */
	public abstract void operate(IChromosome chromosome,ThreadCache cc);
}
