/*
 * Gene whose allele is a fixed-length short[] borrowed from a shared NFixedShortGenePool. Each
 * gene owns its array: setAllele copies values in, newGene takes a fresh array from the same pool,
 * and cleanup hands the array back for reuse. Random values, mutation and string persistence all
 * throw, so the genetic operators can change alleles only by editing the array from mappingAllele.
 */
package cc.c3q.algo.evolve.fms.genesvc2;

import cc.c3q.algo.evolve.fms.genesvc.FixedShortGeneImpl;
import cc.c3q.thread.queue.pool.ObjectPool;

import java.util.Arrays;

import org.jgap.BaseGene;
import org.jgap.Configuration;
import org.jgap.Gene;
import org.jgap.InvalidConfigurationException;
import org.jgap.RandomGenerator;

/**
 * A gene holding a fixed-length short[] taken from a pool; cleanup gives the array back.
 */
public class NFixedShortGene extends BaseGene implements FixedShortGeneImpl {
	private static final long serialVersionUID = -1352868446717046436L;

	/**
	 * Hands out short[length] arrays. Genes are cloned and cleaned up on the worker threads, so the
	 * pool is a concurrent one.
	 */
	public static class NFixedShortGenePool extends ObjectPool<short[]> {
		public final Configuration conf;
		
		public NFixedShortGenePool(int length, Configuration conf) {
			super(t -> t != null ? t : new short[length]);
			this.conf = conf;
			resetUsingConcurrent();
		}
	}
	
	protected final NFixedShortGenePool pool;
	protected short[] value;
	
	public NFixedShortGene(NFixedShortGenePool pool) throws InvalidConfigurationException {
		super(pool.conf);
		this.pool = pool;
		this.value = pool.alloc();
	}
	
	@Override
	public short[] mappingAllele() {
		return value;
	}

	@Override
	protected Object getInternalValue() {
		return value;
	}

	/**
	 * Copies the given short[] into this gene's own array.
	 */
	@Override
	public void setAllele(Object a_newValue) {
		// Copies exactly value.length entries; a shorter source makes arraycopy throw, and a
		// longer one is cut off.
		System.arraycopy((short[]) a_newValue, 0, value, 0, value.length);
	}

	@Override
	protected Gene newGeneInternal() {
		try {
			return new NFixedShortGene(pool);
		} catch (InvalidConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public void cleanup() {
		// After cleanup value is null, so the gene must not be read or set again; its old array
		// may already belong to another gene.
		pool.free(value);
		value = null;
	}

	@Override
	public int compareTo(Object o) {
		if (o == null) return 1;
		// Orders genes lexicographically by their arrays; an argument that is not an
		// NFixedShortGene throws ClassCastException.
		return Arrays.compare(value, ((NFixedShortGene) o).value);
	}

	@Override
	public String getPersistentRepresentation() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setValueFromPersistentRepresentation(String a_representation) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setToRandomValue(RandomGenerator a_numberGenerator) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void applyMutation(int index, double a_percentage) {
		throw new UnsupportedOperationException();
	}
}
