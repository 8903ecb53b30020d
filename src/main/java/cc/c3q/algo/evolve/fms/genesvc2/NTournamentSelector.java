/*
 * Binary tournament selection without replacement. Candidates are copied into an array whose live
 * prefix shrinks by one each round, so no chromosome is picked twice. The population overload
 * sizes the losers array to the remainder and then delegates. When only one candidate is left, it
 * is taken without a contest.
 */
package cc.c3q.algo.evolve.fms.genesvc2;

import java.util.List;

import org.jgap.Configuration;
import org.jgap.FitnessEvaluator;
import org.jgap.IChromosome;
import org.jgap.NaturalSelector;
import org.jgap.Population;
import org.jgap.RandomGenerator;

/**
 * 锦标赛选择，不重复选取染色体
 */
public class NTournamentSelector extends NaturalSelector {
	private static final long serialVersionUID = 1948315542601417364L;

	public NTournamentSelector(Configuration a_config) {
		super(a_config);
	}

	@Override
	public void select(int a_howManyToSelect, Population a_from_population, Population a_to_population) {
		// Asking for more chromosomes than the population holds gives a negative size here and
		// throws.
		IChromosome[] losers = new IChromosome[a_from_population.size() - a_howManyToSelect];
		select(a_howManyToSelect, a_from_population.getChromosomes(), a_to_population.getChromosomes(), losers);
	}

	/**
	 * Each round draws two distinct remaining candidates; the fitter goes into to and out of the
	 * running. The candidates never taken are written into losers.
	 */
	public void select(int a_howManyToSelect, List<IChromosome> a_from, List<IChromosome> a_to, IChromosome[] a_losers) {
		final RandomGenerator rg = getConfiguration().getRandomGenerator();
		final FitnessEvaluator evaluator = getConfiguration().getFitnessEvaluator();
		IChromosome[] candidates = a_from.toArray(new IChromosome[a_from.size()]);
		int size = candidates.length;
		for (int i = 0; i < a_howManyToSelect; i++) {
			int a = rg.nextInt(size);
			int win = a;
			if (size > 1) {
				// Drawing from size - 1 and skipping past a gives b uniformly among the others and
				// never equal to a; with size 4, a 1 and a draw of 1, b becomes 2.
				int b = rg.nextInt(size - 1);
				if (b >= a) b++;
				// When isFitter is false, including on ties the evaluator does not break, b wins.
				if (!evaluator.isFitter(candidates[a], candidates[b])) win = b;
			}
			a_to.add(candidates[win]);
			// The last remaining candidate takes the winner's place.
			candidates[win] = candidates[--size];
		}
		// The first size entries are exactly the unpicked candidates, so losers must hold at least
		// that many.
		System.arraycopy(candidates, 0, a_losers, 0, size);
	}

	@Override
	public void empty() {
	}

	@Override
	public boolean returnsUniqueChromosomes() {
		return true;
	}

	@Override
	protected void add(IChromosome a_chromosomeToAdd) {
		throw new UnsupportedOperationException();
	}
}
