/*
 * Checks the scheduler's genetic operators and its random start population on the readConfig
 * problem. Before each test, a fresh jgap Configuration gets an NChromosome sample holding the
 * default EDF gene. assertValid replays a chromosome's part ids against PartManager to show that
 * each part appears once per remaining process and that each operation choice indexes a real
 * operation. The tool's worker threads are destroyed after each test.
 */
package cc.c3q.algo.evolve.fms.genesvc2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.c3q.algo.evolve.fms.genesvc.FixedShortGeneImpl;
import cc.c3q.algo.evolve.fms.nsga.ctrl.NsgaScheduling1;
import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;
import cc.c3q.algo.evolve.fms.svc.FMSJsonConfig;
import cc.c3q.algo.evolve.fms.svc.FMSJsonConfigTest;
import cc.c3q.algo.evolve.fms.svc.PartManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgap.Configuration;
import org.jgap.DefaultFitnessEvaluator;
import org.jgap.Gene;
import org.jgap.GeneticOperator;
import org.jgap.IChromosome;
import org.jgap.Population;
import org.jgap.impl.StockRandomGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GeneticOperatorsTest {
	FMSGeneTool tool;
	Configuration conf;
	short[] edf;

	/**
	 * The readConfig problem (an existing part at step 1, two devices of type A); the sample is its
	 * default gene.
	 */
	@BeforeEach
	void configure() throws Exception {
		tool = FMSJsonConfig.readConfig(FMSJsonConfigTest.PROBLEM);
		// Clears jgap's global configuration state so that each test can build its own
		// Configuration.
		Configuration.reset();
		conf = new Configuration();
		conf.setRandomGenerator(new StockRandomGenerator());
		conf.setFitnessEvaluator(new DefaultFitnessEvaluator());
		conf.setPopulationSize(30);
		edf = tool.getDefaultGenes(conf).mappingAllele();
		// The sample gets its own pool sized to the default gene, and setAllele copies edf, so edf
		// stays untouched as the reference array.
		NFixedShortGene gene = new NFixedShortGene(new NFixedShortGene.NFixedShortGenePool(edf.length, conf));
		gene.setAllele(edf);
		conf.setSampleChromosome(new NChromosome(conf, new Gene[] {gene}));
	}

	@AfterEach
	void destroy() {
		tool.threadManager.destroy();
	}

	/**
	 * Each part as often as it has processes left, each operation an index into its process.
	 */
	void assertValid(IChromosome chromosome) {
		short[] g = ((FixedShortGeneImpl) chromosome.getGene(0)).mappingAllele();
		PartManager parts = tool.partManager;
		int mid = g.length / 2;
		int[] steps = new int[parts.getPartCount()];
		// Parts already under way start counting at their start process instead of 0.
		for (int i = 0; i < parts.getPartCount(); i++) steps[i] = parts.getPartStartProcess(i);
		for (int i = 0; i < mid; i++) {
			int part = g[i + mid];
			// Advancing steps[part] walks each part's process list in gene order, so a part that
			// appears too often runs past its list and throws.
			int size = parts.getPartInfo(part).processes.get(steps[part]++).operations.size();
			assertTrue(g[i] >= 0 && g[i] < size, Arrays.toString(g));
		}
		for (int i = 0; i < steps.length; i++) {
			// At the end, each part must have reached exactly the end of its process list, so no
			// part is missing or short.
			assertEquals(parts.getPartInfo(i).processes.size(), steps[i], Arrays.toString(g));
		}
	}

	List<IChromosome> operate(GeneticOperator operator) throws Exception {
		List<IChromosome> children = new ArrayList<>();
		for (int round = 0; round < 20; round++) {
			// Each round uses a fresh random population, so each operator sees varied parents.
			Population population = new Population(conf, NsgaScheduling1.randomChromosomes(conf, tool));
			operator.operate(population, children);
		}
		assertTrue(children.size() >= 20 * 24);
		for (IChromosome child : children) assertValid(child);
		return children;
	}

	@Test
	void operatorsKeepEveryPartAndOperationValid() throws Exception {
		List<IChromosome> changed = new ArrayList<>();
		for (GeneticOperator operator : new GeneticOperator[] {new CrossoverPOX(conf, tool), new CrossoverExchange(conf, tool),
				new MutationPointExchange(conf, tool), new MutationSinglePoint(conf, tool), new MutationQuarterRange(conf, tool)}) {
			for (IChromosome child : operate(operator)) {
				// Children equal to the EDF gene are not counted, so the final check counts only
				// children that actually changed.
				if (!Arrays.equals(edf, ((FixedShortGeneImpl) child.getGene(0)).mappingAllele())) {
					changed.add(child);
				}
			}
		}
		assertTrue(changed.size() > 100);
	}

	@Test
	void mutationEDFRewritesTheGeneInEarliestDueDateOrder() throws Exception {
		for (IChromosome child : operate(new MutationEDF(conf, tool))) {
			// Whatever its random parent, each MutationEDF child must come out identical to the
			// default gene.
			assertArrayEquals(edf, ((FixedShortGeneImpl) child.getGene(0)).mappingAllele());
		}
	}

	/** With two genes, as the level variant has, the start population varies both. */
	@Test
	void startPopulationVariesEveryGene() throws Exception {
		// This test has its own configuration: the sample gets two genes from one shared pool,
		// both copies of edf, so any variety must come from randomChromosomes.
		Configuration.reset();
		conf = new Configuration();
		conf.setRandomGenerator(new StockRandomGenerator());
		conf.setPopulationSize(30);
		NFixedShortGene.NFixedShortGenePool pool = new NFixedShortGene.NFixedShortGenePool(edf.length, conf);
		Gene[] genes = {new NFixedShortGene(pool), new NFixedShortGene(pool)};
		for (Gene gene : genes) gene.setAllele(edf);
		conf.setSampleChromosome(new NChromosome(conf, genes));
		IChromosome[] chromosomes = NsgaScheduling1.randomChromosomes(conf, tool);
		for (int k = 0; k < genes.length; k++) {
			Set<String> distinct = new HashSet<>();
			for (IChromosome chromosome : chromosomes) {
				assertValid(chromosome);
				distinct.add(Arrays.toString(((FixedShortGeneImpl) chromosome.getGene(k)).mappingAllele()));
			}
			// Each gene index must show at least two distinct alleles across the population, so
			// the variation reaches every gene and not only the first.
			assertTrue(distinct.size() > 1, "gene " + k);
		}
	}
}
