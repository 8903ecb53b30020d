/*
 * Provides the base for operators that work on one gene of the sample chromosome. The gene's short
 * array holds a step value in its first half and a part id in its second half. The constructor
 * selects gene 0. setGeneOperateIndex reads that gene and caches which part ids occur, their
 * sorted list and the gene length. Subclasses read these cached values on every operation, so the
 * index must be set before operating on a different gene.
 */
package cc.c3q.algo.evolve.fms.genesvc2;

import cc.c3q.algo.evolve.fms.genesvc.FixedShortGeneImpl;
import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;

import org.jgap.Configuration;
import org.jgap.GeneticOperator;

public abstract class BaseGeneticOperator implements GeneticOperator {
	private static final long serialVersionUID = 3234652876445094456L;

	/**
	 * Length of the sample gene at the selected index. Worker threads read it to size their
	 * scratch arrays.
	 */
	protected volatile int geneLength = 0;
	protected int geneOperateIndex = 0;
	/**
	 * Indexed by part id and sized by the part manager's part count; true where the part occurs in
	 * the sample gene's second half.
	 */
	protected boolean[] exists = null;
	protected short[] existPartId = null;
	
	protected final Configuration conf;
	protected final FMSGeneTool geneTool;
	public BaseGeneticOperator(final Configuration conf,final FMSGeneTool geneTool) {
		this.conf = conf;
		this.geneTool = geneTool;
		setGeneOperateIndex(0);
	}
	
	public int getGeneOperateIndex() {
		return geneOperateIndex;
	}
	
	/**
	 * Rebuilds every cached field from the sample chromosome, not from the chromosomes that are
	 * later operated on.
	 */
	public void setGeneOperateIndex(final int index) {
		final FixedShortGeneImpl gene = (FixedShortGeneImpl) conf.getSampleChromosome().getGene(index);
		final short[] genes = gene.mappingAllele();
		final int partCount = geneTool.partManager.getPartCount();
		final boolean[] exists = new boolean[partCount];
		// Only the part-id half is scanned. Every id must be below partCount or the store throws.
		for (int i = genes.length/2; i < genes.length; i++) 
			exists[genes[i]] = true;
		int existPartCount = 0;
		for (int i = 0;i < exists.length;i++)
			if(exists[i])
				existPartCount++;
		final short[] existPartId = new short[existPartCount];
		short p = 0;
		// Ids come out ascending because indices are visited in order; e.g. exists {F,T,F,T} gives
		// existPartId {1,3}.
		for (short i = 0;i < exists.length;i++) 
			if(exists[i])
				existPartId[p++] = i;//将所有存在的零件循环
		//genes.length 包含2段，mid前半段存放工序id，mid后半段存在零件id
		this.exists = exists;
		this.existPartId = existPartId;
		this.geneLength = genes.length;
		this.geneOperateIndex = index;

	}
}
