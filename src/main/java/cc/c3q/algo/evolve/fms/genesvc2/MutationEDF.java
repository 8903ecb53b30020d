/*
 * Mutation that lays out the selected gene again with FMSGeneTool.calculateEDFGenes, using the
 * worker thread's PartTimetable, and then resets fitness to -1.
 */
package cc.c3q.algo.evolve.fms.genesvc2;

import cc.c3q.algo.evolve.fms.genesvc.FixedShortGeneImpl;
import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;
import cc.c3q.algo.evolve.fms.svc.PartTimetable;

import java.util.List;

import org.jgap.Configuration;
import org.jgap.IChromosome;
import org.jgap.Population;

public class MutationEDF extends MutationConcurrentOperator {
	private static final long serialVersionUID = -2904562409575396569L;
	
	public MutationEDF(Configuration conf,FMSGeneTool geneTool) {
		super(conf, geneTool);
	}
	
	@Override
	public void operate(Population a_population, List a_candidateChromosomes) {
		super.operate(a_population, a_candidateChromosomes);
	}

	@Override
	public void operate(IChromosome chromosome,ThreadCache cc) {
		// The timetable comes from the per-thread cache, so each worker passes its own instance.
		operate(chromosome,cc.ptb);
	}

	public void operate(IChromosome chromosome,PartTimetable ptb) {
		FixedShortGeneImpl gene = (FixedShortGeneImpl) chromosome.getGene(geneOperateIndex);
		final short[] g = gene.mappingAllele();
		if(g.length % 2 != 0)
			throw new IllegalStateException("The gene length cannot be odd");
		// Start 0: the whole gene is laid out again by EDF.
		FMSGeneTool.calculateEDFGenes(ptb, chromosome, geneOperateIndex, 0);
		chromosome.setFitnessValueDirectly(-1);
	}
}
