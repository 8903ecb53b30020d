/*
 * Crossover that picks one part present in the sample gene and swaps first-half values between two
 * chromosomes for that part, occurrence by occurrence. The part-id halves of both genes stay
 * unchanged. The thread cache is not used.
 */
package cc.c3q.algo.evolve.fms.genesvc2;

import cc.c3q.algo.evolve.fms.genesvc.FixedShortGeneImpl;
import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;

import java.util.List;

import org.jgap.Configuration;
import org.jgap.IChromosome;
import org.jgap.Population;
import org.jgap.RandomGenerator;

public class CrossoverExchange extends CrossoverConcurrentOperator{
	private static final long serialVersionUID = -4216398733678300514L;

	public CrossoverExchange(final Configuration conf,final FMSGeneTool geneTool) {
		super(conf, geneTool);
	}

	@Override
	public void operate(Population a_population, List a_candidateChromosomes) {
		super.operate(a_population, a_candidateChromosomes);
	}
	
	@Override
	public void operate(IChromosome c1, IChromosome c2,ThreadCache cc) {
		operate(c1, c2);
	}
	
	public void operate(IChromosome c1, IChromosome c2) {
		FixedShortGeneImpl g1S = (FixedShortGeneImpl) c1.getGene(geneOperateIndex);
		FixedShortGeneImpl g2S = (FixedShortGeneImpl) c2.getGene(geneOperateIndex);
		final short[] g1 = g1S.mappingAllele();
		final short[] g2 = g2S.mappingAllele();
		if (g1.length != g2.length)
			throw new IllegalStateException("The two genes are of different lengths");
		if(g1.length % 2 != 0)
			throw new IllegalStateException("The gene length cannot be odd");
		operateLeft(g1, g2);
		// Fitness of both clones is reset to -1 after the change.
		c1.setFitnessValueDirectly(-1);
		c2.setFitnessValueDirectly(-1);
	}
	
	protected void operateLeft(final short[] g1,final short[] g2) {
		final int mid = g1.length/2;
		final int len = g1.length;
		final RandomGenerator rg = conf.getRandomGenerator();
		// existPartId comes from the sample chromosome, so the chosen part is expected to occur in
		// both genes.
		final int select = rg.nextInt(existPartId.length);
		final short selectPart = existPartId[select];
		// The k-th occurrence of the part in g1 is matched with its k-th occurrence in g2; e.g.
		// the part at mid+1 and mid+4 in g1 and at mid+0 and mid+2 in g2 swaps g1[1] with g2[0]
		// and g1[4] with g2[2].
		for (int i = mid,p = mid; i < len; ) {
			//寻找g1中，直到找到零件id
			while (g1[i] != selectPart) 
				if(++i == len)
					return;
			// There is no bound check here, so g2 must hold at least as many occurrences of the
			// part as g1.
			while (g2[p] != selectPart)
				p++;
			//数组下标交换
			short t = g1[i-mid];
			g1[i-mid] = g2[p-mid];
			g2[p-mid] = t;
			i++;
			p++;
		}
	}
}
