package cc.c3q.algo.evolve.fms.nsga.ctrl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.c3q.algo.evolve.fms.ExampleTest;
import cc.c3q.algo.evolve.fms.bean.FMSCalcResult;
import cc.c3q.algo.evolve.fms.genesvc.FixedShortGeneImpl;
import cc.c3q.algo.evolve.fms.genesvc2.NChromosome;
import cc.c3q.algo.evolve.fms.genesvc2.NFixedShortGene;
import cc.c3q.algo.evolve.fms.nsga.svc.NsgaObjective;
import cc.c3q.algo.evolve.fms.nsga.svc.NsgaObjectiveSingle;
import cc.c3q.algo.evolve.fms.nsga.svc.NsgaObjectiveSingleLevel;
import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;
import cc.c3q.algo.evolve.fms.svc.FMSJsonConfig;

import java.util.Arrays;
import java.util.List;

import org.jgap.Configuration;
import org.jgap.Gene;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NsgaScheduling1Test {
	static final int REPEAT = 5;

	/** The example's problem: the default schedule ends at 15, no schedule before 10. */
	FMSGeneTool tool = FMSJsonConfig.readConfig(ExampleTest.PROBLEM);

	@AfterEach
	void destroy() {
		tool.threadManager.destroy();
	}

	/**
	 * The first generation's fittest is the default schedule; the best never gets worse, and the run
	 * ends once it has stood REPEAT generations.
	 */
	static void assertEvolved(FMSCalcResult result, double defaultObjective) {
		List<FMSCalcResult.DataUnit> data = result.data;
		assertEquals(defaultObjective, data.get(0).objective[0]);
		for (int i = 1; i < data.size(); i++) {
			// The best never gets worse from one generation to the next.
			assertTrue(data.get(i).objective[0] >= data.get(i - 1).objective[0]);
		}
		double last = data.get(data.size() - 1).objective[0];
		for (int i = data.size() - REPEAT; i < data.size(); i++) {
			assertEquals(last, data.get(i).objective[0]);
		}
		// Either the whole run is REPEAT long, or the generation before the last streak was worse:
		// the run stops as soon as the best has stood REPEAT generations.
		assertTrue(data.size() == REPEAT || data.get(data.size() - REPEAT - 1).objective[0] < last);
		// calculateDynamic's second argument is the population size.
		assertEquals(20, result.populationSize);
		assertTrue(result.timeGenerate >= 0);
	}

	@Test
	void evolvesWithOneObjective() {
		NsgaObjectiveSingle objective = new NsgaObjectiveSingle(tool.partManager, tool.deviceManager);
		FMSCalcResult result = new NsgaScheduling1(tool, objective, null).calculateDynamic(0.3, 20, REPEAT);
		assertEvolved(result, -15);
		// -10 or better, the mill's bound of 2 + 4 + 4.
		assertTrue(result.data.get(result.data.size() - 1).objective[0] <= -10);
	}

	@Test
	void evolvesWithWeightsOnTheParetoPath() {
		NsgaObjectiveSingle objective = new NsgaObjectiveSingle(tool.partManager, tool.deviceManager);
		// One weight for each objective.
		assertEvolved(new NsgaScheduling1(tool, objective, new double[] {1.0}).calculateDynamic(0.3, 20, REPEAT), -15);
	}

	@Test
	void lateMissionsMultiplyTheEndTimeByLevel() throws Exception {
		// One device; the urgent part (level 3) and the normal part (level 1) take 3 each, both due at 3.
		FMSGeneTool two = FMSJsonConfig.readConfig("{\"resource\": {\"m\": 1}, \"missions\": ["
				+ "{\"type\": 3, \"expect\": 3, \"orders\": [{\"product\": \"u\", \"processes\": [{\"m\": 3}]}]},"
				+ "{\"type\": 1, \"expect\": 3, \"orders\": [{\"product\": \"n\", \"processes\": [{\"m\": 3}]}]}]}");
		// Only the objective is used, so the workers end at once.
		two.threadManager.destroy();
		NsgaObjective objective = new NsgaObjectiveSingleLevel(two.partManager, two.deviceManager);
		Configuration.reset();
		Configuration conf = new Configuration();
		// Two parts with one process each: 2 positions, doubled to 4.
		NFixedShortGene gene = new NFixedShortGene(new NFixedShortGene.NFixedShortGenePool(4, conf));
		NChromosome chromosome = new NChromosome(conf, new Gene[] {gene});
		// Urgent part first, 0-3; normal part 3-6, past its expect of 3.
		gene.setAllele(new short[] {0, 0, 0, 1});
		// The normal part late: 6 * (1 + 1).
		assertArrayEquals(new double[] {-12}, objective.getTotalObjective(chromosome));
		// Normal part first; urgent part 3-6 and late.
		gene.setAllele(new short[] {0, 0, 1, 0});
		// The urgent part late: 6 * (1 + 3).
		assertArrayEquals(new double[] {-24}, objective.getTotalObjective(chromosome));

		// In the example's problem nothing is late by default.
		NsgaObjective level = new NsgaObjectiveSingleLevel(tool.partManager, tool.deviceManager);
		assertEvolved(new NsgaScheduling1(tool, level, null).calculateDynamic(0.3, 20, REPEAT), -15);
	}

	/**
	 * Gene 0 holds the urgent shaft, whose best end is 5 whatever the choice. Gene 1 holds the
	 * plates after it: the shaft holds the mill until 5, so they end at 15, or 17 where the later
	 * plate takes a lathe first.
	 */
	@Test
	void evolvesTheUrgentPartsFirst() {
		NsgaObjectiveSingle objective = new NsgaObjectiveSingle(tool.partManager, tool.deviceManager);
		FMSCalcResult result = new NsgaScheduling1(tool, objective, null).calculateDynamicLevel(0.3, 20, REPEAT);
		List<FMSCalcResult.DataUnit> data = result.data;
		for (int i = 0; i < REPEAT; i++) {
			// Stage one holds only the shaft: lathe 3 + mill 2 = 5.
			assertEquals(-5, data.get(i).objective[0]);
		}
		// Stage two's first fittest is the fittest of stage one; from then on the best only improves.
		assertTrue(data.size() >= 2 * REPEAT);
		for (int i = REPEAT; i < data.size(); i++) {
			// Stage two includes the shaft's 5, so only whole-schedule values appear.
			assertTrue(data.get(i).objective[0] == -15 || data.get(i).objective[0] == -17);
		}
		assertEquals(-15, data.get(data.size() - 1).objective[0]);
		Gene[] genes = data.get(data.size() - 1).chromosome.getGenes();
		// Gene 0 has 2 positions; its part half, 2 to 4, is the shaft (part 0) twice.
		assertArrayEquals(new short[] {0, 0}, Arrays.copyOfRange(((FixedShortGeneImpl) genes[0]).mappingAllele(), 2, 4));
		short[] rest = ((FixedShortGeneImpl) genes[1]).mappingAllele().clone();
		// The plates' order varies, so the part half, 4 to 8, is sorted first; each plate has two
		// processes.
		Arrays.sort(rest, 4, 8);
		assertArrayEquals(new short[] {1, 1, 2, 2}, Arrays.copyOfRange(rest, 4, 8));
	}

	/**
	 * With one weighted objective the first front is the ideal point itself, whose weighted sum is
	 * 0; stage two still starts from it.
	 */
	@Test
	void levelVariantWithWeightsKeepsTheFirstFront() {
		NsgaObjectiveSingle objective = new NsgaObjectiveSingle(tool.partManager, tool.deviceManager);
		List<FMSCalcResult.DataUnit> data = new NsgaScheduling1(tool, objective, new double[] {1.0})
				.calculateDynamicLevel(0.3, 20, REPEAT).data;
		// The first front still holds the stage-one best of -5.
		assertEquals(-5, data.get(0).objective[0]);
		assertTrue(data.size() >= 2 * REPEAT);
	}
}
