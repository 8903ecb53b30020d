package cc.c3q.algo.evolve.fms.genesvc;

/**
 * A gene whose allele is a fixed-length short[]: operation choices in the first half, part ids in
 * the second.
 */
public interface FixedShortGeneImpl {
	/**
	 * @return the gene's own allele array, which the operators edit in place
	 */
	short[] mappingAllele();
}
