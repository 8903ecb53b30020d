package cc.c3q.algo.evolve.fms.svc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.jgap.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FMSGeneToolTest {
	FMSGeneTool tool;
	Configuration conf;

	@BeforeEach
	void read() {
		tool = FMSJsonConfig.readConfig(FMSJsonConfigTest.PROBLEM);
		// JGAP keeps one Configuration per thread, so it is reset before each test builds its own.
		Configuration.reset();
		conf = new Configuration();
	}

	@AfterEach
	void destroy() {
		tool.threadManager.destroy();
	}

	/**
	 * EDF: the parts of m1 (due 20) first, p:0 before old as it is free earlier (0 against 3), then
	 * whichever of the two ends first; q:0 (due 100) last. Every operation is the first device.
	 */
	@Test
	void defaultGenesFollowEarliestDueDate() throws Exception {
		short[] all = tool.getDefaultGenes(conf).mappingAllele();
		// The first seven alleles pick an operation for each step. The last seven are the part
		// order: p:0 three times, old twice and q:0 twice. The loop below pairs all[i + 7] with
		// all[i].
		assertArrayEquals(new short[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 2, 2}, all);
		PartTimetable ptb = new PartTimetable(tool.partManager, tool.deviceManager);
		for (int i = 0; i < 7; i++) ptb.executeOrder(all[i + 7], all[i]);
		// p:0 ends 16, old 19, q:0 waits for the press until 19 (19-23), then A:1 25-28.
		assertArrayEquals(new long[] {16, 19, 28}, new long[] {ptb.getPartEndtime(0), ptb.getPartEndtime(1), ptb.getPartEndtime(2)});

		// The first of these covers only m1's five steps and the second only q:0's two, each as
		// choices followed by order.
		assertArrayEquals(new short[] {0, 0, 0, 0, 0, 0, 0, 1, 0, 1}, tool.getDefault1Genes(conf).mappingAllele());
		assertArrayEquals(new short[] {0, 0, 2, 2}, tool.getDefault2Genes(conf).mappingAllele());
	}
}
