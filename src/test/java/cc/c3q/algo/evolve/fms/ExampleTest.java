/*
 * Runs Example end to end on a small problem written to a temporary file, capturing standard
 * output, then parses the printed snapshot back as a new problem. It checks the counts line, the
 * default makespan traced in the PROBLEM comment, that the best makespan stays in range, and that
 * the cut splits the six processes between the record and the remaining work.
 */
package cc.c3q.algo.evolve.fms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;
import cc.c3q.algo.evolve.fms.svc.FMSJsonConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExampleTest {
	/**
	 * Devices lathe:1, lathe:2, mill:1. By EDF the shaft goes first (lathe:1 0-3, mill 3-5), then
	 * plate:0 on the mill 5-9, plate:1 9-13, their lathe steps 9-11 and 13-15: makespan 15.
	 */
	public static final String PROBLEM = "{\"resource\": {\"lathe\": 2, \"mill\": 1}, \"missions\": ["
			+ "{\"name\": \"rush\", \"type\": 3, \"expect\": 10, \"orders\": [{\"product\": \"shaft\", \"processes\": [{\"lathe\": 3}, {\"mill\": 2}]}]},"
			+ "{\"name\": \"stock\", \"type\": 1, \"expect\": 50, \"orders\": [{\"product\": \"plate\", \"count\": 2, \"processes\": [{\"mill\": 4}, {\"lathe\": 2}]}]}]}";

	@Test
	void schedulesAndCutsTheProblem(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("problem.json");
		Files.writeString(file, PROBLEM);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Output is captured as UTF-8 and System.out is restored in finally, so a failing run does
		// not leave later tests writing into this buffer.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Example.main(new String[] {file.toString(), "6"});
		} finally {
			System.setOut(old);
		}
		String[] lines = out.toString("UTF-8").split("\n");
		assertEquals("parts: 3, processes: 6", lines[0]);
		assertEquals("default makespan: 15", lines[3]);
		long best = Long.parseLong(lines[4].replaceAll("best makespan: (\\d+),.*", "$1"));
		// The single mill carries 2 + 4 + 4 = 10 units of work, so no schedule ends before 10; the
		// default schedule is in the first generation, so the best is never worse than 15.
		assertTrue(best >= 10 && best <= 15, lines[4]);

		FMSGeneTool rest = FMSJsonConfig.readConfig(lines[5]);
		try {
			// Every process was either started before the cut or is left to do.
			assertEquals(6, rest.record.size() + rest.partManager.processCount);
			assertEquals(6, rest.offset);
		} finally {
			rest.threadManager.destroy();
		}
	}
}
