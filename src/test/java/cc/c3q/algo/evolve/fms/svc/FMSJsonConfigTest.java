/*
 * Parses a JSON problem, given as text or as a file, into an FMSGeneTool and checks the devices,
 * missions, parts, delivery times and existing record it builds. It then writes the tool back out
 * with saveConfig and checks the keys and values of the result. Each tool carries a threadManager
 * that the tests destroy once it is no longer needed, inside a finally block where asserts follow.
 * The PROBLEM text is shared with the other FMS tests.
 */
package cc.c3q.algo.evolve.fms.svc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cc.c3q.algo.evolve.fms.bean.FMSOperation;
import cc.c3q.algo.evolve.fms.bean.FMSOrder;
import cc.c3q.algo.evolve.fms.bean.FMSResource;
import cc.c3q.json.jackson.JsonFormat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FMSJsonConfigTest {
	/**
	 * Devices A:1 (0) and A:2 (1) in workshop 0, B:1 (2) in workshop 1 busy until 4, press (3, type
	 * C) in workshop 0. Parts: p:0 (0) and old (1, at step 1, free at 3) of the important mission
	 * m1, q:0 (2) of m2.
	 */
	public static final String PROBLEM = "{\"resource\": {\"A\": 2, \"B\": [1, 4, 1]},"
			+ " \"resource-exists\": [[\"C\", \"press\", 0, 0]],"
			+ " \"dttime\": [[0, 1, 0, 2], [1, 0, 0, 3], [0, 0, 0, 0], [2, 3, 0, 0]], \"wstime\": [[0, 5], [5, 0]],"
			+ " \"missions\": ["
			+ "{\"name\": \"m1\", \"type\": 2, \"expect\": 20, \"orders\": [{\"product\": \"p\", \"exists\": [[1, \"old\", 3]],"
			+ " \"processes\": [{\"A\": 2}, {\"B\": 3}, {\"C\": 1}]}]},"
			+ "{\"name\": \"m2\", \"expect\": 100, \"orders\": [{\"product\": \"q\", \"processes\": [{\"C\": 4}, {\"A\": 3}]}]}],"
			+ " \"record\": [{\"deviceType\": \"A\", \"deviceName\": \"#A:1\", \"product\": \"p\", \"partName\": \"#old\","
			+ " \"index\": 0, \"step\": 0, \"total\": 3, \"startTime\": 1, \"endTime\": 3}], \"record-offset\": 7}";

	@Test
	void readsDevicesMissionsDeliveryAndRecord() {
		FMSGeneTool tool = FMSJsonConfig.readConfig(PROBLEM);
		try {
			DeviceManager dm = tool.deviceManager;
			FMSResource[] devices = dm.getDevice();
			// Devices come from the resource map first, so A with 2 gives A:1 and A:2, then B:1,
			// and after them the resource-exists entries, which keep their own name.
			assertEquals(Arrays.asList("A:1", "A:2", "B:1", "press"), Arrays.stream(devices).map(d -> d.name).toList());
			assertEquals("C", devices[3].type);
			// For B the array [1, 4, 1] gives one device busy until 4 in workshop 1, while a plain
			// count such as A's 2 leaves delay 0.
			assertEquals(4, devices[2].delay);
			assertEquals(1, devices[2].workshop);
			assertEquals(0, devices[1].delay);

			FMSOrder p = tool.missions.get(0).orders.get(0);
			// m1 gives type 2 and gets level 2, while m2 gives no type and gets level 1.
			assertEquals(2, tool.missions.get(0).level);
			assertEquals(1, tool.missions.get(1).level);
			assertEquals(100, tool.missions.get(1).expect);
			// p's first process {"A": 2} becomes one operation per A device, so two operations.
			// The second is on device 1 (A:2) with time 2.
			FMSOperation[] lathe = p.processes.get(0).operations.toArray(new FMSOperation[0]);
			assertEquals(2, lathe.length);
			assertEquals(1, lathe[1].i_device);
			assertEquals(2, lathe[1].time);
			// Type C has only the press, device 3.
			assertEquals(3, p.processes.get(2).operations.get(0).i_device);

			PartManager parts = tool.partManager;
			// There are three parts: p:0, old and q:0. p:0 has 3 processes, old resumes at step 1
			// and so has 2, and q:0 has 2, giving 7. The 5 important ones are those of m1, the
			// mission at level 2.
			assertEquals(3, parts.getPartCount());
			assertEquals(7, parts.processCount);
			assertEquals(5, parts.importantProcessCount);
			assertEquals("old", parts.getPartName(1));
			PartTimetable ptb = new PartTimetable(parts, dm);
			// old starts its timetable at step 1 and is free at 3, from the exists entry [1,
			// "old", 3].
			assertEquals(1, ptb.getPartStep(1));
			assertEquals(3, ptb.getPartEndtime(1));

			// From device 1 to device 0, dttime row 1 column 0 gives 1. Row 2 of dttime is all 0,
			// so the 5 from B:1 in workshop 1 to A:1 in workshop 0 matches wstime between
			// workshops 1 and 0.
			assertEquals(1, dm.getDeliverTime(1, 0));
			assertEquals(5, dm.getDeliverTime(2, 0));
			assertEquals(7, tool.offset);
			assertEquals("#old", tool.record.get(0).partName);
			assertEquals(3, tool.record.get(0).endTime);
		} finally {
			tool.threadManager.destroy();
		}

		// Only the dttime key is renamed, yet getWS also comes back null, so wstime is not kept
		// without dttime, and the delivery time reads 0.
		FMSGeneTool noDelivery = FMSJsonConfig.readConfig(PROBLEM.replace("\"dttime\"", "\"unused\""));
		noDelivery.threadManager.destroy();
		assertNull(noDelivery.deviceManager.getWS());
		assertEquals(0, noDelivery.deviceManager.getDeliverTime(2, 0));
		assertNull(noDelivery.deviceManager.getDT());
	}

	@Test
	void refusesAnUndefinedDeviceTypeAndReadsFiles(@TempDir Path dir) throws Exception {
		// Putting the undefined type D in place of q's {"A": 3} must fail. The message names the
		// type, the product and the process counted from 1, here q's second process.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> FMSJsonConfig.readConfig(PROBLEM.replace("{\"A\": 3}", "{\"D\": 3}")));
		assertEquals("D required by q on process 2 is not defined", e.getMessage());

		Path file = dir.resolve("problem.json");
		Files.writeString(file, PROBLEM);
		// The file overload reads the same text from a path with the given charset name.
		FMSGeneTool tool = FMSJsonConfig.readConfig(file.toString(), "UTF-8");
		tool.threadManager.destroy();
		assertEquals(7, tool.partManager.processCount);
		assertEquals(4, tool.deviceManager.getDevice().length);
	}

	@Test
	void savesDevicesDeliveryAndMissions() {
		FMSGeneTool tool = FMSJsonConfig.readConfig(PROBLEM);
		tool.threadManager.destroy();
		// saveConfig writes its own keys: workshop holds the wstime values (5 at [0][1]) and
		// deliver holds the dttime values (3 at [1][3]).
		JsonNode json = new JsonFormat().toNode(FMSJsonConfig.saveConfig(tool));
		assertEquals(5, json.path("workshop").path(0).path(1).asInt());
		assertEquals(3, json.path("deliver").path(1).path(3).asInt());
		assertEquals("press", json.path("device").path(3).path("name").asText());
		assertEquals(4, json.path("device").path(2).path("delay").asInt());
		JsonNode m1 = json.path("mission").path(0);
		assertEquals(2, m1.path("type").asInt());
		JsonNode order = m1.path("orders").path(0);
		// The existing part keeps its name under exists. A process lists one entry per operation,
		// here two, each with resource type A and time 2.
		assertEquals("old", order.path("exists").path(0).path("name").asText());
		JsonNode process = order.path("processes").path(0);
		assertEquals(2, process.size());
		assertArrayEquals(new String[] {"A", "2"},
				new String[] {process.path(1).path("resource").asText(), process.path(1).path("time").asText()});
	}
}
