package cc.c3q.algo.evolve.fms.genesvc2;

import org.jgap.Chromosome;
import org.jgap.Configuration;
import org.jgap.Gene;
import org.jgap.InvalidConfigurationException;

/**
 * A chromosome whose clone copies its own genes: the library's clone of a subclass would clone the
 * sample chromosome, which for an NChromosome never ends.
 */
public class NChromosome extends Chromosome {
	private static final long serialVersionUID = 2127806003522946415L;

	public NChromosome(Configuration a_configuration, Gene[] a_initialGenes) throws InvalidConfigurationException {
		super(a_configuration, a_initialGenes);
	}

	/**
	 * Copies each gene and the fitness value.
	 */
	@Override
	public synchronized Object clone() {
		Gene[] genes = getGenes();
		Gene[] copy = new Gene[genes.length];
		for (int i = 0; i < genes.length; i++) {
			// The new gene draws its own array, and setAllele copies into it, so the clone never
			// shares the parent's array.
			copy[i] = genes[i].newGene();
			copy[i].setAllele(genes[i].getAllele());
		}
		try {
			NChromosome ret = new NChromosome(getConfiguration(), copy);
			// The clone keeps the parent's fitness value.
			ret.setFitnessValueDirectly(getFitnessValueDirectly());
			return ret;
		} catch (InvalidConfigurationException e) {
			// The configuration was already accepted for this chromosome.
			throw new IllegalStateException(e);
		}
	}
}
