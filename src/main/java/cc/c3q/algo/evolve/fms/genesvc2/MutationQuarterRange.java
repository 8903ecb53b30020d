/*
 * Mutation that redraws the first-half value at a random quarter of positions. Each new value is
 * chosen within the number of operations for the step that position stands for. The step comes
 * from counting earlier occurrences of the same part id in the second half and adding the part's
 * start process.
 */
package cc.c3q.algo.evolve.fms.genesvc2;

import cc.c3q.algo.evolve.fms.genesvc.FixedShortGeneImpl;
import cc.c3q.algo.evolve.fms.nsga.tool.Util;
import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;

import java.util.Arrays;
import java.util.List;

import org.jgap.Configuration;
import org.jgap.IChromosome;
import org.jgap.Population;
import org.jgap.RandomGenerator;

public class MutationQuarterRange extends MutationConcurrentOperator {
	private static final long serialVersionUID = -1964064128224206093L;
	
	public MutationQuarterRange(Configuration conf,FMSGeneTool geneTool) {
		super(conf, geneTool);
	}
	
	@Override
	public void operate(Population a_population, List a_candidateChromosomes) {
		super.operate(a_population, a_candidateChromosomes);
	}

	@Override
	public void operate(IChromosome chromosome,ThreadCache cc) {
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
		
		//1/4几率进行遗传
		final Boolean[] ismate = new Boolean[mid]; 
		// mid/4 rounds down, so with mid below 4 no position changes; e.g. mid 10 marks 2
		// positions.
		Arrays.fill(ismate, 0, ismate.length/4, true);
		Arrays.fill(ismate, ismate.length/4, ismate.length, false);
		Util.cardShuffling(rg, ismate);
				
		// Occurrences seen so far per part id, sized by the part count cached from the sample
		// gene.
		final int[] steps = new int[exists.length];
		for (int i = 0; i < ismate.length; i++) {
			final short part_id = g[i+mid];
			// Counted for every position, marked or not, so later occurrences of a part get the
			// right step. The first occurrence gets step 0.
			int step = steps[part_id]++;
			
			step += geneTool.partManager.getPartStartProcess(part_id);
			final int size = geneTool.getPartInfo(part_id).processes.get(step).operations.size();
			if(ismate[i]) 
				g[i] = (short) rg.nextInt(size);
		}
	}
	
}
