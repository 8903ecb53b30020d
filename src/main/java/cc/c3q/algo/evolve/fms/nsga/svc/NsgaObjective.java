package cc.c3q.algo.evolve.fms.nsga.svc;

import cc.c3q.algo.evolve.fms.genesvc.FixedShortGeneImpl;
import cc.c3q.algo.evolve.fms.svc.PartTimetable;

import org.jgap.Gene;
import org.jgap.Genotype;
import org.jgap.IChromosome;

/**
 * <h1>染色体目标函数处理</h1>
 */
public abstract class NsgaObjective {

	public abstract NsgaObjective newInstance();
	
	/**
	 * 获取对应的 PartTimetable
	 * 
	 * @return PartTimetable
	 */
	public abstract PartTimetable getPartTimetable();

	/**
	 * 获取当前 Genotype最优染色体，用于调用getTotalObjective
	 * 
	 * @param population 群体
	 * @return IChromosome
	 */
	public abstract IChromosome getFittestChromosome(Genotype population);
	
	/**
	 * 获取当前 PartTimetable的所有目标函数值 
	 * 
	 * @param ptb PartTimetable
	 * @param geneOperateIndex 染色体gene的操作标识值
	 * @return 多个目标的函数值
	 */
	public abstract double[] getCurrentObjective(PartTimetable ptb, int geneOperateIndex);
	
	/**
	 * 获取对应染色体的所有目标函数值
	 * <ul>
	 * <li>使用染色体当前最后一个Gene的交叉变异标识值来计算
	 * <li>调用 getTotalObjective(a_chromosomes, geneOperateIndex);
	 * </ul>
	 * 
	 * @param a_chromosomes 染色体
	 * @return 多个目标的函数值
	 */
	public double[] getTotalObjective(IChromosome a_chromosomes) {
		// Evaluates through the final gene, i.e. with every gene applied.
		return getTotalObjective(a_chromosomes, a_chromosomes.getGenes().length - 1);
	}
	
	/**
	 * 获取对应染色体的所有目标函数值
	 * <ul>
	 * <li>使用对应的 PartTimetable
	 * <li>调用 getTotalObjective(a_chromosomes, geneOperateIndex, PartTimetable);
	 * </ul>
	 * 
	 * @param a_chromosomes 染色体
	 * @param geneOperateIndex 染色体gene的操作标识值
	 * @return 多个目标的函数值
	 */
	public double[] getTotalObjective(IChromosome a_chromosomes, int geneOperateIndex) {
		return getTotalObjective(a_chromosomes, geneOperateIndex, getPartTimetable());
	}
	
	/**
	 * 用PartTimetable计算对应染色体的所有目标函数值
	 * 
	 * @param a_chromosomes 染色体
	 * @param geneOperateIndex 染色体gene的操作标识值
	 * @param ptb 计算表
	 * @return 多个目标的函数值
	 */
	public double[] getTotalObjective(IChromosome a_chromosomes, int geneOperateIndex, PartTimetable ptb) {
		// The timetable is reset first so that orders from a previous chromosome do not add to
		// this one's result.
		ptb.reset();
		
		Gene[] gs = a_chromosomes.getGenes();
		// Genes 0 through geneOperateIndex inclusive are applied in order; later genes are
		// ignored.
		for (int k = 0; k <= geneOperateIndex; k++) {
			short[] genes = ((FixedShortGeneImpl)gs[k]).mappingAllele();
			// Each allele is split in halves: operations in the first half, with the matching
			// parts at the same offset in the second half.
			int mid = genes.length / 2;
			for (int i = 0; i < mid; i++) {
				int i_part = genes[i + mid];
				int i_operation = genes[i];
				
				ptb.executeOrder(i_part, i_operation);
			}
		}

		return getCurrentObjective(ptb, geneOperateIndex);
	}
	
}
