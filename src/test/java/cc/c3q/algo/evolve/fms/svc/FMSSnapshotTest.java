/*
 * Cuts a schedule at a given time with FMSSnapshot and checks that the output is a new problem
 * text. Tasks started before the cut go into record, devices and parts still busy become
 * resource-exists and exists entries, and expect drops by the cut while record-offset grows by it.
 * The first test reads that text back and cuts it again, so snapshots chain. Helpers build the
 * default schedule as a one-gene chromosome and print a record row as one line for comparison.
 */
package cc.c3q.algo.evolve.fms.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cc.c3q.algo.evolve.fms.ExampleTest;
import cc.c3q.algo.evolve.fms.genesvc2.NChromosome;
import cc.c3q.algo.evolve.fms.genesvc2.NFixedShortGene;
import cc.c3q.json.jackson.JsonFormat;

import com.fasterxml.jackson.databind.JsonNode;

import org.jgap.Configuration;
import org.jgap.Gene;
import org.jgap.IChromosome;
import org.junit.jupiter.api.Test;

class FMSSnapshotTest {
	/**
	 * Configuration.reset is called before each new Configuration. The default genes become the
	 * chromosome's only gene.
	 */
	static IChromosome defaultSchedule(FMSGeneTool tool) throws Exception {
		Configuration.reset();
		Configuration conf = new Configuration();
		return new NChromosome(conf, new Gene[] {(NFixedShortGene) tool.getDefaultGenes(conf)});
	}

	static String snapshot(FMSGeneTool tool, long time) throws Exception {
		return snapshot(tool, defaultSchedule(tool), time);
	}

	/**
	 * The snapshot runs on a fresh PartTimetable over the tool's managers. The finally block
	 * destroys the tool's thread manager whether or not the snapshot succeeds.
	 */
	static String snapshot(FMSGeneTool tool, IChromosome schedule, long time) throws Exception {
		try {
			return new FMSSnapshot(new PartTimetable(tool.partManager, tool.deviceManager)).snapshot(tool, schedule, time);
		} finally {
			tool.threadManager.destroy();
		}
	}

	/**
	 * Joins a record row into "device product part index step/total start-end", so one string
	 * assertion checks every field.
	 */
	static String row(JsonNode row) {
		return row.path("deviceName").asText() + " " + row.path("product").asText() + " " + row.path("partName").asText()
				+ " " + row.path("index").asInt() + " " + row.path("step").asInt() + "/" + row.path("total").asInt()
				+ " " + row.path("startTime").asLong() + "-" + row.path("endTime").asLong();
	}

	/**
	 * The example's default schedule: shaft lathe:1 0-3, mill 3-5; plate:0 mill 5-9, plate:1 mill
	 * 9-13; plate:0 lathe:1 9-11, plate:1 lathe:1 13-15. Cut at 10, only the last is not started.
	 */
	@Test
	void cutsTheScheduleAndWritesTheRestAsInput() throws Exception {
		JsonFormat jf = new JsonFormat();
		String text = snapshot(FMSJsonConfig.readConfig(ExampleTest.PROBLEM), 10);
		JsonNode json = jf.toNode(text);
		JsonNode record = json.path("record");
		// Five of the six tasks start before 10. The sixth, plate:1 on lathe:1 at 13, is left out.
		assertEquals(5, record.size());
		// Recorded part names get a # prefix, and a second snapshot adds another, giving ##plate:1
		// below.
		assertEquals("#lathe:1 shaft #shaft:0 0 0/2 0-3", row(record.path(0)));
		assertEquals("#mill:1 plate #plate:1 1 0/2 9-13", row(record.path(3)));
		assertEquals("#lathe:1 plate #plate:0 0 1/2 9-11", row(record.path(4)));
		assertEquals("{\"lathe\":1}", json.path("resource").toString());
		// Devices busy past the cut reappear with their end time less the cut: #lathe:1 ends at
		// 11, so 1, and #mill:1 ends at 13, so 3.
		assertEquals("[[\"lathe\",\"#lathe:1\",1],[\"mill\",\"#mill:1\",3]]", json.path("resource-exists").toString());
		JsonNode mission = json.path("missions").path(0);
		assertEquals(1, json.path("missions").size());
		assertEquals(40, mission.path("expect").asLong());
		assertEquals(1, mission.path("type").asInt());
		JsonNode order = mission.path("orders").path(0);
		// count 0 means no part of the order is left unstarted. plate:1 stays as an existing part
		// at step 1, free at 3, which is 13 less 10.
		assertEquals(0, order.path("count").asInt());
		assertEquals("[[1,\"#plate:1\",3]]", order.path("exists").toString());
		// record-offset equals the cut time.
		assertEquals(10, json.path("record-offset").asLong());

		// The rest: plate:1's lathe step, ready at 3 on lathe:1 (free) or #lathe:1 (free at 1).
		FMSGeneTool rest = FMSJsonConfig.readConfig(text);
		// The text read back has one part with one process left, and three devices: the plain
		// lathe and the two carried ones.
		assertEquals(1, rest.partManager.getPartCount());
		assertEquals(1, rest.partManager.processCount);
		assertEquals(3, rest.deviceManager.getDevice().length);
		JsonNode second = jf.toNode(snapshot(rest, 4));
		// The first record is kept row for row. plate:1's lathe step, 3-5 on the new clock, is
		// appended shifted by the offset 10 as 13-15, no missions remain, and the offset becomes
		// 10 + 4 = 14.
		assertEquals(6, second.path("record").size());
		assertEquals(row(record.path(4)), row(second.path("record").path(4)));
		assertEquals("#lathe:1 plate ##plate:1 0 1/2 13-15", row(second.path("record").path(5)));
		assertEquals(0, second.path("missions").size());
		assertEquals(14, second.path("record-offset").asLong());
	}

	/**
	 * x lathe 0-10, x mill 10-18, y mill 18-24. Cut at 5, y's mill task waits behind x's and is
	 * not started, though the mill is free before the cut.
	 */
	@Test
	void recordsOnlyTasksTheWholeScheduleStartsBeforeTheCut() throws Exception {
		// There is one lathe and one mill: x needs the lathe for 10 and then the mill for 8, and y
		// needs the mill for 6.
		FMSGeneTool tool = FMSJsonConfig.readConfig("{\"resource\": {\"lathe\": 1, \"mill\": 1}, \"missions\": [{\"name\": \"m\", \"expect\": 50, \"orders\": ["
				+ "{\"product\": \"x\", \"processes\": [{\"lathe\": 10}, {\"mill\": 8}]}, {\"product\": \"y\", \"processes\": [{\"mill\": 6}]}]}]}");
		Configuration.reset();
		Configuration conf = new Configuration();
		NFixedShortGene gene = new NFixedShortGene(new NFixedShortGene.NFixedShortGenePool(6, conf));
		// There are six values for three processes. As in the layout executed in FMSGeneToolTest,
		// the first three pick operation 0 each time and the last three give the part order x, x,
		// y.
		gene.setAllele(new short[] {0, 0, 0, 0, 0, 1});
		JsonNode json = new JsonFormat().toNode(snapshot(tool, new NChromosome(conf, new Gene[] {gene}), 5));
		// Only x's lathe task starts before 5. y's mill task starts at 18, behind x's, so it is
		// left for the next problem even though the mill is idle at 5.
		assertEquals(1, json.path("record").size());
		assertEquals("#lathe:1 x #x:0 0 0/2 0-10", row(json.path("record").path(0)));
		// The lathe, busy until 10, is carried with 5 left, and the idle mill stays a plain
		// resource.
		assertEquals("[[\"lathe\",\"#lathe:1\",5]]", json.path("resource-exists").toString());
		assertEquals("{\"mill\":1}", json.path("resource").toString());
		JsonNode mission = json.path("missions").path(0);
		// expect drops by the cut, from 50 to 45. x stays as an existing part at step 1, free at
		// 5, and y keeps count 1 because it has not started.
		assertEquals(45, mission.path("expect").asLong());
		assertEquals(2, mission.path("orders").size());
		for(JsonNode order: mission.path("orders")) {
			if("x".equals(order.path("product").asText())) assertEquals("[[1,\"#x:0\",5]]", order.path("exists").toString());
			else assertEquals(1, order.path("count").asInt());
		}
		assertEquals(5, json.path("record-offset").asLong());
	}
}
