/*
 * Selects chromosomes while giving the first Pareto front priority. It rejects a population that
 * holds the same chromosome object twice, then splits the population with
 * NsgaBulkFitness.isParetoBest. If the first front alone covers the quota, a tournament picks
 * among it; otherwise the whole front is kept and the rest is drawn by tournament from the others.
 * Unselected chromosomes are cleaned up.
 */
package cc.c3q.algo.evolve.fms.nsga.svc;

import cc.c3q.algo.evolve.fms.genesvc2.NTournamentSelector;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jgap.Configuration;
import org.jgap.IChromosome;
import org.jgap.Population;

/**
 * 改进版锦标赛，不允许重复染色体
 */
public class NsgaTournamentSelector2 extends NTournamentSelector {

	private static final long serialVersionUID = -7503192616386573601L;

	/**
	 * 构造函数
	 * 
	 * @param a_config 配置
	 */
	public NsgaTournamentSelector2(Configuration a_config) {
		super(a_config);
	}

	/** {@inheritDoc} */
	@Override
	public void select(int a_howManyToSelect, Population a_from_population,
			Population a_to_population) {
		
		doubletteCheck(a_from_population.getChromosomes());
		
		//分属 Pareto最优 和 非Pareto最优
		ArrayList<IChromosome> paretoBest = new ArrayList<IChromosome>(a_from_population.size());
		ArrayList<IChromosome> normals = new ArrayList<IChromosome>(a_from_population.size());
		splitParetoBest(a_from_population.getChromosomes(), paretoBest, normals);
		
		IChromosome[] losers = null;
		
		int bsize = paretoBest.size();
		int nsize = normals.size();
		if (a_howManyToSelect <= bsize) {
			// The losers array is sized to hold exactly the chromosomes left unselected in the
			// group being drawn from.
			losers = new IChromosome[bsize - a_howManyToSelect];
			super.select(a_howManyToSelect, paretoBest, a_to_population.getChromosomes(), losers);
		} else {
			a_to_population.getChromosomes().addAll(paretoBest);
			
			a_howManyToSelect -= bsize;
			// This size goes negative when more chromosomes are requested than the whole
			// population holds.
			losers = new IChromosome[nsize - a_howManyToSelect];
			super.select(a_howManyToSelect, normals, a_to_population.getChromosomes(), losers);
		}
		
		//清理落选的染色体
		for (IChromosome c : losers) c.cleanup();
		Arrays.fill(losers, null);
	}
	
	public static void splitParetoBest(List<IChromosome> chromosomes, List<IChromosome> paretoBest,
			List<IChromosome> normals) {
		for (IChromosome chromosome : chromosomes) {
			if (NsgaBulkFitness.isParetoBest(chromosome)) {
				paretoBest.add(chromosome);
			} else {
				normals.add(chromosome);
			}
		}
	}
	
	protected static void doubletteCheck(List<IChromosome> chromosomes) {
		THashSet<ChromosomeKey> set = new THashSet<>(chromosomes.size());
		for (IChromosome c : chromosomes) {
			ChromosomeKey key = new ChromosomeKey(c);
			if (!set.add(key))
				throw new IllegalArgumentException("chromosomes should not be doublette");
		}
		set.clear();
	}
	
	/**
	 * Keys compare by object identity, not gene content. Two distinct chromosomes with equal genes
	 * therefore pass doubletteCheck, and only the same object appearing twice is rejected.
	 */
	protected static class ChromosomeKey {
		
		public final IChromosome chromosome;

		public ChromosomeKey(IChromosome chromosome) {
			super();
			Objects.requireNonNull(chromosome);
			this.chromosome = chromosome;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(this.chromosome);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ChromosomeKey other = (ChromosomeKey) obj;
			return this.chromosome == other.chromosome;
		}

		@Override
		public String toString() {
			return "ChromosomeKey [" + hashCode() + "]";
		}
	}
}
