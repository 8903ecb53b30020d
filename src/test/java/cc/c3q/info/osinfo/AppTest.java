/*
 * Runs the osinfo App's main with System.out captured, parses what it prints as JSON, and checks
 * for a non-empty OS name and for cpu and disk entries under hardware.
 */
package cc.c3q.info.osinfo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.c3q.json.jackson.JsonFormat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AppTest {
	@Test
	@SuppressWarnings("unchecked")
	void printsTheReportWithOsAndHardware() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// The PrintStream flushes automatically, and the finally block restores System.out even if
		// main throws.
		System.setOut(new PrintStream(out, true));
		try {
			App.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		Map<String, Object> report = new JsonFormat().toMap(out.toString());
		Map<String, Object> os = (Map<String, Object>) report.get("os");
		Map<String, Object> hardware = (Map<String, Object>) report.get("hardware");
		assertTrue(((String) os.get("name")).length() > 0);
		assertTrue(hardware.containsKey("cpu") && hardware.containsKey("disk"));
	}
}
