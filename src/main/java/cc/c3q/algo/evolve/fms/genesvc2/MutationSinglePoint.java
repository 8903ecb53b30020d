/*
 * Mutation that picks one random position and redraws its first-half value among the operations
 * available for that part's step.
 */
package cc.c3q.algo.evolve.fms.genesvc2;

import cc.c3q.algo.evolve.fms.genesvc.FixedShortGeneImpl;
import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;

import java.util.List;

import org.jgap.Configuration;
import org.jgap.IChromosome;
import org.jgap.Population;
import org.jgap.RandomGenerator;

public class MutationSinglePoint extends MutationConcurrentOperator {
	private static final long serialVersionUID = -2904562409575396569L;

	public MutationSinglePoint(Configuration conf,FMSGeneTool geneTool) {
		super(conf, geneTool);
	}
	
	@Override
	public void operate(Population a_population, List a_candidateChromosomes) {
		super.operate(a_population, a_candidateChromosomes);
	}
	
	
	@Override
	public void operate(IChromosome chromosome, ThreadCache cc) {
		operate(chromosome);
	}
	
	public void operate(IChromosome chromosome) {
		FixedShortGeneImpl gene = (FixedShortGeneImpl) chromosome.getGene(geneOperateIndex);
		final short[] g = gene.mappingAllele();
		if(g.length % 2 != 0)
			throw new IllegalStateException("The gene length cannot be odd");
		operateLeft(g);
		chromosome.setFitnessValueDirectly(-1);
	}
	
	protected void operateLeft(final short[] g) {
		final int mid = g.length/2;
		final RandomGenerator rg = conf.getRandomGenerator();
		//单点遗传
		final int p = mid + rg.nextInt(mid);
		int step = 0;
		final short part_id = g[p];
		// The step is the number of earlier occurrences of the same part; e.g. ids [2,5,2,2] with
		// p at the fourth position give step 2.
		for (int i = mid; i < p; i++) 
			if(part_id==g[i])
				step++;
		
		// Offset by the part's start process before the processes list is indexed.
		step += geneTool.partManager.getPartStartProcess(part_id);
		final int size = geneTool.getPartInfo(part_id).processes.get(step).operations.size();
		// nextInt(size) draws from 0 to size-1, and the result may equal the old value.
		g[p-mid] = (short) rg.nextInt(size);
	}
}
