/*
 * Mutation that swaps two random positions in the part-id half, taking their first-half values
 * with them. It then shifts first-half values along each moved part's other occurrences between
 * the two positions. As a result, each part's sequence of step values keeps its original order.
 */
package cc.c3q.algo.evolve.fms.genesvc2;

import cc.c3q.algo.evolve.fms.genesvc.FixedShortGeneImpl;
import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;

import java.util.List;

import org.jgap.Configuration;
import org.jgap.IChromosome;
import org.jgap.Population;
import org.jgap.RandomGenerator;

public class MutationPointExchange extends MutationConcurrentOperator{
	private static final long serialVersionUID = 8695844747513002526L;

	public MutationPointExchange(Configuration conf,FMSGeneTool geneTool) {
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
		operateRight(g);
		chromosome.setFitnessValueDirectly(-1);
	}
	
	protected void operateRight(final short[] g) {
		final int mid = g.length/2;
		final RandomGenerator rg = conf.getRandomGenerator();
		//随机选择一个工序开头
		short t1 = 0,t2 = 0;
		// s1 and s2 may be equal. The parts then match and nothing changes.
		final int s1 = mid + rg.nextInt(mid);
		final int s2 = mid + rg.nextInt(mid);
		int p = 0;
		
		if(g[s1] != g[s2]) {//工序不同才需要交换工序
			//交换零件对应的工序，
			t1 = g[s1-mid];
			t2 = g[s2-mid];
			g[s1-mid] = t2;
			g[s2-mid] = t1;
			//交换工序、整理非该零件工序的位置
			t1 = g[s1];
			t2 = g[s2];
			g[s1] = t2;
			g[s2] = t1;
			//计算交换后零件的工序次序 
			if(s1 < s2) {
				//把s1~s2的位置整理成t1到t2的工序次序
				p = s2;
				t2 = g[s2-mid]; //被s2对应 交换到s1的零件工序
				t1 = g[s2]; //被s2交换到s1上的的工序
				for (int i = s2-1; i > s1; i--) {
					if(g[i] == t1) {
						g[p-mid] = g[i-mid];
						p = i;
					}
				}
				//放置被覆盖零件
				g[p-mid] = t2;
				
				// B now sits at s1 ahead of its occurrences between s1 and s2. Each of those hands
				// its value one occurrence earlier, and the last one receives the value B carried
				// from s2.
				p = s1;
				t2 = g[s1-mid]; //被s1对应 交换到s2的零件工序
				t1 = g[s1]; //被s1交换到s2上的工序
				for (int i = s1+1; i < s2; i++) {
					if(g[i] == t1) {
						g[p-mid] = g[i-mid];
						p = i;
					}
				}
				//放置被覆盖零件
				g[p-mid] = t2;
			}else {
				//把s2~s1的位置整理成t1到t2的工序次序
				p = s2;
				t2 = g[s2-mid]; //被s2对应 交换到s1的零件工序
				t1 = g[s2]; //被s2交换到s1上的的工序
				for (int i = s2+1; i < s1; i++) {
					if(g[i] == t1) {
						g[p-mid] = g[i-mid];
						p = i;
					}
				}
				//放置被覆盖零件
				g[p-mid] = t2;
				
				p = s1;
				t2 = g[s1-mid]; //被s1对应 交换到s2的零件工序
				t1 = g[s1]; //被s1交换到s2上的工序
				for (int i = s1-1; i > s2; i--) {
					if(g[i] == t1) {
						g[p-mid] = g[i-mid];
						p = i;
					}
				}
				//放置被覆盖零件
				g[p-mid] = t2;
			}
		}
	}
}
