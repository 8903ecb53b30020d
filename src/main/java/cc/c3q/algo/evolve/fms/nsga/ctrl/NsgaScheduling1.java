/*
 * Runs a multi-objective genetic search with JGAP over chromosomes made of fixed-length
 * short-array genes, and records one data point per generation into an FMSCalcResult. Each
 * calculate method resets JGAP and builds a Configuration with the custom breeder, the tournament
 * selector, the bulk fitness and four crossover or mutation operators. It then seeds the
 * population through randomChromosomes and hands control to evolveDynamic. evolveDynamic evolves
 * until the best objective vector stays the same for repeatEvolveTimes checks in a row, raising
 * mutation and lowering crossover as that streak grows. The level variant does this twice, first
 * on gene 0 and then on gene 1, restarting the second stage from the Pareto-best chromosomes of
 * the first.
 */
package cc.c3q.algo.evolve.fms.nsga.ctrl;

import cc.c3q.algo.evolve.fms.bean.FMSCalcResult;
import cc.c3q.algo.evolve.fms.genesvc.FMSGABreeder;
import cc.c3q.algo.evolve.fms.genesvc2.CrossoverExchange;
import cc.c3q.algo.evolve.fms.genesvc2.CrossoverPOX;
import cc.c3q.algo.evolve.fms.genesvc2.MutationPointExchange;
import cc.c3q.algo.evolve.fms.genesvc2.MutationQuarterRange;
import cc.c3q.algo.evolve.fms.genesvc2.MutationSinglePoint;
import cc.c3q.algo.evolve.fms.genesvc2.NChromosome;
import cc.c3q.algo.evolve.fms.genesvc2.NFixedShortGene;
import cc.c3q.algo.evolve.fms.nsga.svc.NsgaBulkFitness;
import cc.c3q.algo.evolve.fms.nsga.svc.NsgaObjective;
import cc.c3q.algo.evolve.fms.nsga.svc.NsgaTournamentSelector2;
import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.jgap.Configuration;
import org.jgap.DefaultFitnessEvaluator;
import org.jgap.Gene;
import org.jgap.Genotype;
import org.jgap.IChromosome;
import org.jgap.InvalidConfigurationException;
import org.jgap.Population;
import org.jgap.RandomGenerator;
import org.jgap.event.EventManager;
import org.jgap.impl.StockRandomGenerator;

public class NsgaScheduling1 {
	/**
	 * Supplies the default genes, the operators' helper and the thread manager handed to the bulk
	 * fitness.
	 */
	final public FMSGeneTool geneTool;
	final public NsgaObjective objective;
	/**
	 * Passed unchanged to every NsgaBulkFitness built here.
	 */
	final public double[] finalWeight;
	
	public NsgaScheduling1(FMSGeneTool geneTool, NsgaObjective objective, double[] finalWeight) {
		this.geneTool = geneTool;
		this.objective = objective;
		this.finalWeight = finalWeight;
	}
	
	/**
	 * Starts a run with a new, empty result list whose capacity is repeatEvolveTimes.
	 */
	public FMSCalcResult calculateDynamic(final double maxMutationRate, final int populationSize, final int repeatEvolveTimes) {
		ArrayList<FMSCalcResult.DataUnit> result = new ArrayList<FMSCalcResult.DataUnit>(repeatEvolveTimes);
		FMSCalcResult ret = new FMSCalcResult(populationSize, -1L, maxMutationRate, result);
		return calculateDynamic(maxMutationRate, populationSize, repeatEvolveTimes, ret);
	}
	
	/**
	 * Overwrites mutationRate and populationSize on ret and appends every generation's data to
	 * ret.data, so a ret reused across calls collects the data of all its runs. A configuration
	 * failure is rethrown as an unchecked RuntimeException.
	 */
	public FMSCalcResult calculateDynamic(final double maxMutationRate, final int populationSize, final int repeatEvolveTimes, FMSCalcResult ret) {
		ret.mutationRate = maxMutationRate;
		ret.populationSize = populationSize;
		try {
			// Clears JGAP's per-thread configuration so that a new Configuration can be built when
			// runs repeat in the same thread.
			Configuration.reset();
			Configuration conf = new Configuration();
			conf.setEventManager(new EventManager());
			conf.setRandomGenerator(new StockRandomGenerator());
			conf.setFitnessEvaluator(new DefaultFitnessEvaluator());
			
			// The population is not forced back to populationSize, the fittest is not carried over
			// automatically, and no minimum size is enforced.
			conf.setKeepPopulationSizeConstant(false);
			conf.setPreservFittestIndividual(false);
			conf.setMinimumPopSizePercent(0);
			conf.setPopulationSize(populationSize);
			
			conf.setBreeder(new FMSGABreeder());
			
			// The sample chromosome holds one gene whose allele is the default gene sequence, and
			// the pool is sized to that sequence's length.
			short[] genes = geneTool.getDefaultGenes(conf).mappingAllele();
			NFixedShortGene.NFixedShortGenePool pool = 
					new NFixedShortGene.NFixedShortGenePool(genes.length, conf);
			NFixedShortGene gene = new NFixedShortGene(pool);
			gene.setAllele(genes);
			
			NChromosome sample = new NChromosome(conf, new Gene[] {gene});
			conf.setSampleChromosome(sample);
			
			NsgaTournamentSelector2 tournamentSelector = new NsgaTournamentSelector2(conf);
			conf.addNaturalSelector(tournamentSelector, false);
			
			conf.setBulkFitnessFunction(new NsgaBulkFitness(populationSize, finalWeight, objective, geneTool.threadManager));
			
			CrossoverPOX crossoverPOX = new CrossoverPOX(conf, geneTool);
			CrossoverExchange crossoverExchange = new CrossoverExchange(conf, geneTool);
			MutationPointExchange mutationPointExchange = new MutationPointExchange(conf, geneTool);
			MutationSinglePoint mutationSinglePoint = new MutationSinglePoint(conf, geneTool);
			conf.addGeneticOperator(crossoverPOX);
			conf.addGeneticOperator(crossoverExchange);
			conf.addGeneticOperator(mutationPointExchange);
			conf.addGeneticOperator(mutationSinglePoint);
			
			// starttime is taken before seeding, so each recorded timeOffset includes the time
			// spent generating the start population.
			long starttime = System.currentTimeMillis();
			Genotype population = new Genotype(conf, new Population(conf, randomChromosomes(conf, geneTool)));
			ret.timeGenerate = System.currentTimeMillis() - starttime;
			List<FMSCalcResult.DataUnit> result = ret.data; 
			
			evolveDynamic(starttime, 0, maxMutationRate, repeatEvolveTimes, crossoverPOX, crossoverExchange,
					mutationPointExchange, mutationSinglePoint, population, result);
			
			return ret;
		}
		catch(InvalidConfigurationException e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Each pass records the current generation, updates the streak of unchanged best objectives,
	 * derives the operator rates from that streak and evolves once. The loop ends when the best
	 * objective vector has matched the previous one for repeatEvolveTimes consecutive checks,
	 * counting the first. The final population stays in the passed Genotype. Checked exceptions
	 * are rethrown unchecked.
	 */
	@SneakyThrows
	protected void evolveDynamic(long starttime, int goIndex, final double maxMutationRate,
			final int repeatEvolveTimes, CrossoverPOX crossoverPOX,
			CrossoverExchange crossoverExchange,
			MutationPointExchange mutationPointExchange,
			MutationSinglePoint mutationSinglePoint, Genotype population,
			List<FMSCalcResult.DataUnit> result) {
		int fittestTimes = 0;
		int eTimes = 0;
		// Starts as null so that the first comparison with a non-null obs counts as a change.
		double[] fittest = null;
		double crossoverRate = 1.0d;
		// Rates are computed only after a generation is recorded, so the first DataUnit records 1.
		// Each later DataUnit records the rate used to breed that generation.
		double mutationRate = 1d;
		while(true) {
			population.getPopulation().setChromosomes(population.getPopulation().getChromosomes());
			// The fittest chromosome is cloned, so the stored DataUnit keeps this generation's
			// snapshot while evolution continues.
			IChromosome fit = (IChromosome) objective.getFittestChromosome(population).clone();
			double[] obs = objective.getTotalObjective(fit, goIndex);
			double fitness = fit.getFitnessValue();
			double trueFit = NsgaBulkFitness.getTrueFitness(fitness);
			double trueAvg = getTrueFitnessAvg(population.getPopulation().getChromosomes());
			long timeOffset = System.currentTimeMillis() - starttime;
			result.add(new FMSCalcResult.DataUnit(timeOffset, mutationRate, trueFit, trueAvg, obs, fit));
			// With repeatEvolveTimes 3 and vectors A, A, A, fittestTimes goes 1, 2, 3, and the
			// loop stops at the third record after two evolve calls.
			if(!Arrays.equals(fittest, obs)) {
				fittest = obs;
				fittestTimes = 1;
			}
			else {
				if(++fittestTimes >= repeatEvolveTimes) {
					// The final check counts too, so eTimes is the number of evolve calls plus
					// one.
					eTimes += 1;
					break;
				}
			}					
			// fittestTimes is 1 to repeatEvolveTimes−1 here, so after halving, crossover lies
			// between 0.25 and 0.5 and mutation lies below half of maxMutationRate. For
			// repeatEvolveTimes 10, maxMutationRate 0.2 and fittestTimes 4, this gives (1−0.2)/2 =
			// 0.4 and 0.2·4/10/2 = 0.04.
			crossoverRate = 1.0d - 0.5d * fittestTimes / repeatEvolveTimes; 
			mutationRate = maxMutationRate * fittestTimes / repeatEvolveTimes;
			crossoverRate /= 2;
			mutationRate /= 2;
			// The operators read these public fields during the next evolve call.
			crossoverPOX.operateRate = crossoverRate;
			crossoverExchange.operateRate = crossoverRate;
			mutationPointExchange.operateRate = mutationRate;
			mutationSinglePoint.operateRate = mutationRate;
			
			population.evolve();
			eTimes += 1;
		}
		
		System.out.println(String.format("the total evolve time: %d", System.currentTimeMillis() - starttime));
		System.out.println(String.format("the evolve times: %d", eTimes));
		
	}	
	
	/**
	 * Same as calculateDynamic, but it runs the two-stage search.
	 */
	public FMSCalcResult calculateDynamicLevel(final double maxMutationRate, final int populationSize, final int repeatEvolveTimes) {
		ArrayList<FMSCalcResult.DataUnit> result = new ArrayList<FMSCalcResult.DataUnit>(repeatEvolveTimes);
		FMSCalcResult ret = new FMSCalcResult(populationSize, -1L, maxMutationRate, result);
		return calculateDynamicLevel(maxMutationRate, populationSize, repeatEvolveTimes, ret);
	}
	
	public FMSCalcResult calculateDynamicLevel(final double maxMutationRate, final int populationSize, final int repeatEvolveTimes, FMSCalcResult ret) {
		ret.mutationRate = maxMutationRate;
		ret.populationSize = populationSize;
		try {
			Configuration.reset();
			Configuration conf = new Configuration();
			conf.setEventManager(new EventManager());
			conf.setRandomGenerator(new StockRandomGenerator());
			conf.setFitnessEvaluator(new DefaultFitnessEvaluator());
			
			conf.setKeepPopulationSizeConstant(false);
			conf.setPreservFittestIndividual(false);
			conf.setMinimumPopSizePercent(0);
			conf.setPopulationSize(populationSize);
			
			conf.setBreeder(new FMSGABreeder());
			
			// Each gene gets its own default sequence and a pool of matching length, and the
			// sample chromosome holds both genes in order.
			short[] genes1 = geneTool.getDefault1Genes(conf).mappingAllele();
			short[] genes2 = geneTool.getDefault2Genes(conf).mappingAllele();
			NFixedShortGene.NFixedShortGenePool pool1 = 
					new NFixedShortGene.NFixedShortGenePool(genes1.length, conf);
			NFixedShortGene.NFixedShortGenePool pool2 = 
					new NFixedShortGene.NFixedShortGenePool(genes2.length, conf);
			NFixedShortGene gene1 = new NFixedShortGene(pool1);
			NFixedShortGene gene2 = new NFixedShortGene(pool2);
			gene1.setAllele(genes1);
			gene2.setAllele(genes2);
			
			NChromosome sample = new NChromosome(conf, new Gene[] {gene1, gene2});
			conf.setSampleChromosome(sample);
			
			NsgaTournamentSelector2 tournamentSelector = new NsgaTournamentSelector2(conf);
			conf.addNaturalSelector(tournamentSelector, false);
			
			// Held in a local so that its gene index can be switched between the stages.
			NsgaBulkFitness bulkFitness = new NsgaBulkFitness(populationSize, finalWeight, objective, geneTool.threadManager);
			conf.setBulkFitnessFunction(bulkFitness);
			
			CrossoverPOX crossoverPOX = new CrossoverPOX(conf, geneTool);
			CrossoverExchange crossoverExchange = new CrossoverExchange(conf, geneTool);
			MutationPointExchange mutationPointExchange = new MutationPointExchange(conf, geneTool);
			MutationSinglePoint mutationSinglePoint = new MutationSinglePoint(conf, geneTool);
			conf.addGeneticOperator(crossoverPOX);
			conf.addGeneticOperator(crossoverExchange);
			conf.addGeneticOperator(mutationPointExchange);
			conf.addGeneticOperator(mutationSinglePoint);
			
			long starttime = System.currentTimeMillis();
			Genotype population = new Genotype(conf, new Population(conf, randomChromosomes(conf, geneTool)));
			ret.timeGenerate = System.currentTimeMillis() - starttime;
			List<FMSCalcResult.DataUnit> result = ret.data; 
			
			//第一步
			bulkFitness.setGeneOperateIndex(0);
			// The four operators are set to the same gene index as the fitness function, so that
			// stage one evolves and scores only gene 0.
			crossoverPOX.setGeneOperateIndex(0);
			crossoverExchange.setGeneOperateIndex(0);
			mutationPointExchange.setGeneOperateIndex(0);
			mutationSinglePoint.setGeneOperateIndex(0);
			evolveDynamic(starttime, 0, maxMutationRate, repeatEvolveTimes, crossoverPOX, crossoverExchange,
					mutationPointExchange, mutationSinglePoint, population, result);
			
			// Stage one's final population is reduced to its Pareto-best chromosomes, then padded
			// back to the population size with random clones.
			List<IChromosome> bests = NsgaBulkFitness.selectParetoBest(population.getPopulation().getChromosomes());
			randomCloneChromosome(conf, bests);
			IChromosome[] newChromosomes = bests.toArray(new IChromosome[bests.size()]);
			
			//第二步
			population = new Genotype(conf, new Population(conf, newChromosomes));
			// Stage two starts from that padded set with the same conf and switches every
			// component to gene 1.
			bulkFitness.setGeneOperateIndex(1);
			crossoverPOX.setGeneOperateIndex(1);
			crossoverExchange.setGeneOperateIndex(1);
			mutationPointExchange.setGeneOperateIndex(1);
			mutationSinglePoint.setGeneOperateIndex(1);
			// Stage two appends to the same result list, and its timeOffsets continue from the
			// same starttime.
			evolveDynamic(starttime, 1, maxMutationRate, repeatEvolveTimes, crossoverPOX, crossoverExchange,
					mutationPointExchange, mutationSinglePoint, population, result);
			
			return ret;
		}
		catch(InvalidConfigurationException e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Mean of the true fitness of all chromosomes. An empty list gives 0/0, which is NaN.
	 */
	public static double getTrueFitnessAvg(List<IChromosome> chromosomes) {
		double result = 0;
		for (IChromosome chromosome : chromosomes) {
			double fitness = chromosome.getFitnessValue();
			double truefit = NsgaBulkFitness.getTrueFitness(fitness);
			result += truefit;
		}
		return (result / chromosomes.size());
	}

	/**
	 * Builds the start population as a chain, each chromosome a mutated clone of the one before
	 * it, so variety accumulates along the array. Index 0 is an unmutated copy of the sample. For
	 * each gene index a chain runs from ret[0] with mutations that alternate between point
	 * exchange and quarter range. The first pass clones whole chromosomes; the later passes carry
	 * only their own gene along the chain, so each chromosome keeps the earlier genes' mutations.
	 * Requires a population size of at least 1.
	 */
	@SneakyThrows
	public static IChromosome[] randomChromosomes(Configuration conf, FMSGeneTool geneTool) {
		int size = conf.getPopulationSize();
		MutationPointExchange mutationPointExchange = new MutationPointExchange(conf, geneTool);
		MutationQuarterRange mutationQuarterRange = new MutationQuarterRange(conf, geneTool);
		IChromosome[] ret = new IChromosome[size];
		ret[0] = (IChromosome) conf.getSampleChromosome().clone();
		int n = ret[0].getGenes().length;
		for(int k = 0; k < n; ++k) {
			mutationPointExchange.setGeneOperateIndex(k);
			mutationQuarterRange.setGeneOperateIndex(k);
			boolean mutationSwitch = true;
			for(int i = 1; i < size; i++) {
				if(k == 0)
					ret[i] = (IChromosome) ret[i - 1].clone();
				else
					ret[i].getGene(k).setAllele(ret[i - 1].getGene(k).getAllele());
				// The alternation restarts with point exchange for each gene, so for i = 1, 2, 3
				// the mutations are exchange, quarter range, exchange.
				if(mutationSwitch) {
					mutationPointExchange.operate(ret[i]);
				}
				else {
					mutationQuarterRange.operate(ret[i]);
				}
				mutationSwitch = !mutationSwitch;
			}
			
		}
		return ret;
	}

	/**
	 * Grows exists in place up to the population size by cloning randomly chosen members. A list
	 * already at or above that size is left unchanged, and a shorter list needs at least one
	 * entry.
	 */
	@SneakyThrows
	protected static void randomCloneChromosome(Configuration conf,
			List<IChromosome> exists) {
		RandomGenerator rg = conf.getRandomGenerator();
		int existingCount = exists.size();
		int size = conf.getPopulationSize();
		// existingCount stays fixed, so clones are drawn only from the original entries, never
		// from earlier clones.
		for(int i = existingCount; i < size; i++) {
			exists.add((IChromosome) exists.get(rg.nextInt(existingCount)).clone());
		}
	}

}
