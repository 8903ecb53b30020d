/*
 * Crossover that picks a random subset of the parts present. Each child keeps its own parent's
 * positions for the chosen parts. It fills the other slots, left to right, with the unchosen
 * parts' value and id pairs from the other parent. Children are built in the thread's scratch rows
 * and then copied back into the cloned genes.
 */
package cc.c3q.algo.evolve.fms.genesvc2;

import cc.c3q.algo.evolve.fms.genesvc.FixedShortGeneImpl;
import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;

import java.util.Arrays;
import java.util.List;

import org.jgap.Configuration;
import org.jgap.IChromosome;
import org.jgap.Population;
import org.jgap.RandomGenerator;

public class CrossoverPOX extends CrossoverConcurrentOperator{
	private static final long serialVersionUID = 3506102436644575741L;
	
	public CrossoverPOX(Configuration conf,FMSGeneTool geneTool) {
		super(conf, geneTool);
	}
	
	@Override
	public void operate(Population a_population, List a_candidateChromosomes) {
		super.operate(a_population, a_candidateChromosomes);
	}
	
	@Override
	public void operate(IChromosome c1, IChromosome c2,ThreadCache cc) {
		FixedShortGeneImpl g1S = (FixedShortGeneImpl) c1.getGene(geneOperateIndex);
		FixedShortGeneImpl g2S = (FixedShortGeneImpl) c2.getGene(geneOperateIndex);
		final short[] g1 = g1S.mappingAllele();
		final short[] g2 = g2S.mappingAllele();
		if (g1.length != g2.length)
			throw new IllegalStateException("The two genes are of different lengths");
		if(g1.length % 2 != 0)
			throw new IllegalStateException("The gene length cannot be odd");
		// Rows of the per-thread cache that initCache sizes to at least geneLength. Only the first
		// g1.length entries are copied back.
		short[] c1Temp = cc.temps[1];
		short[] c2Temp = cc.temps[2];
		operateRight(g1, g2, c1Temp, c2Temp);
		System.arraycopy(c1Temp, 0, g1, 0, g1.length);
		System.arraycopy(c2Temp, 0, g2, 0, g2.length);
		c1.setFitnessValueDirectly(-1);
		c2.setFitnessValueDirectly(-1);
	}
	
	protected void operateRight(final short[] g1,final short[] g2,short[] c1,short[] c2) {
		//POX
		final int mid = g1.length/2;
		final int len = g1.length;
		final RandomGenerator rg = conf.getRandomGenerator();
		
		// -1 marks an empty slot for the fill loops below.
		Arrays.fill(c1, (short)-1);
		Arrays.fill(c2, (short)-1);
		// Cloned so the shared exists array is not changed by the random draw.
		final boolean[] choose = exists.clone();
		//随机选择一半的零件
		for (int i = 0; i < choose.length; i++) 
			if(choose[i]) //不存在的零件默认为false
				choose[i] = rg.nextBoolean();
		//复制所有选择的零件id
		for (int i = mid; i < len; i++) 
			if(choose[g1[i]]) {
				// Positions i and i-mid move together, so each step keeps its value in the child.
				c1[i] = g1[i];
				c1[i - mid] = g1[i - mid];
			}
		for (int i = mid; i < len; i++) 
			if(choose[g2[i]]) {
				c2[i] = g2[i];
				c2[i - mid] = g2[i - mid];
			}
		//复制所有未选择的零件id
		for (int i = mid,p = mid; i < len; i++) 
			if(!choose[g1[i]]) { //不存在的零件默认为false
				while (c2[p] != -1) //跳过已复制的
					p++;
				c2[p] = g1[i];
				c2[p-mid] = g1[i-mid];
				p++;
			}
		// Mirror of the loop above: c1 takes g2's unchosen parts in g2's order.
		for (int i = mid,p = mid; i < len; i++) 
			if(!choose[g2[i]]) { //不存在的零件默认为false
				while (c1[p] != -1) //跳过已复制的
					p++;
				c1[p] = g2[i];
				c1[p-mid] = g2[i-mid];
				p++;
			}
	}
}
