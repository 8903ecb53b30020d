/*
 * Holds one static JsonFormat shared by all callers; toNode parses text into a Jackson tree and
 * declares the unchecked JsonFormatException.
 */
package cc.c3q.algo.evolve.fms.tool;

import cc.c3q.json.jackson.JsonFormat;
import cc.c3q.json.jackson.JsonFormatException;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Shared JSON reader of the scheduler.
 */
public class Tool {
	public static final JsonFormat jf = new JsonFormat();
	
	public static JsonNode toNode(String jsonText) throws JsonFormatException {
		return jf.toNode(jsonText);
	}
}
