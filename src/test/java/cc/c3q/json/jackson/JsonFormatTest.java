/*
 * Exercises JsonFormat's conversions between JSON text, Jackson trees, arrays, lists, maps and
 * beans. It also covers the checked reads that require every public field, and strict default
 * syntax versus the loose syntax allowed after applyExtends.
 */
package cc.c3q.json.jackson;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonFormatTest {
	public static class Point {
		public int x;
		public String name;
		public List<Integer> tags;
	}

	final JsonFormat jf = new JsonFormat();

	@Test
	void readsAndWritesArraysListsMapsBeansAndTrees() throws Exception {
		// An untyped array keeps JSON's own types: Integer, String and Boolean.
		assertArrayEquals(new Object[] {1, "a", true}, jf.toArray("[1, \"a\", true]"));
		Integer[] ints = jf.toArray("[3, 4]", Integer.class);
		assertArrayEquals(new Integer[] {3, 4}, ints);
		assertEquals(Arrays.asList(1L, 2L), jf.toList("[1, 2]", Long.class));
		Map<String, Integer> map = jf.toMap("{\"a\": 1, \"b\": 2}", Integer.class);
		assertEquals(Map.of("a", 1, "b", 2), map);
		// The string key "7" is converted to the requested key type, 7.
		Map<Integer, String> keyed = jf.toMap(jf.toNode("{\"7\": \"seven\"}"), Integer.class, String.class);
		assertEquals(Map.of(7, "seven"), keyed);
		// The unknown property extra is ignored rather than failing the read.
		List<Point> points = jf.toList(jf.toNode("[{\"x\": 5, \"name\": \"p\", \"extra\": 0}]"), Point.class);
		assertEquals(5, points.get(0).x);

		Point p = jf.toBean("{\"x\": 2, \"name\": \"q\", \"tags\": [8, 9]}", Point.class);
		String text = jf.toJson(p);
		// Fields are written in declaration order with no whitespace.
		assertEquals("{\"x\":2,\"name\":\"q\",\"tags\":[8,9]}", text);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		jf.toJson(p, out);
		assertEquals(text, out.toString("UTF-8"));
		assertEquals(Arrays.asList(8, 9), jf.toBean(jf.toNode(text), Point.class).tags);
	}

	@Test
	void checkedReadsRefuseAbsentPublicFields() {
		Point p = jf.toBeanWithCheck("{\"x\": 1, \"name\": \"n\", \"tags\": []}", Point.class);
		assertEquals("n", p.name);
		JsonFormatAbsentException e = assertThrows(JsonFormatAbsentException.class,
				() -> jf.toBeanWithCheck("{\"x\": 1, \"tags\": []}", Point.class));
		// The exception message is the name of the first absent field.
		assertEquals("name", e.getMessage());
		assertThrows(JsonFormatAbsentException.class, () -> jf.toNode("{\"x\": 1}", Point.class));
		// toNode with a bean class checks fields the same way, and passing false returns null
		// instead of throwing.
		assertNull(jf.toNode("{\"x\": 1}", Point.class, false));
	}

	@Test
	void badJsonFailsAndExtendsAcceptsLooseSyntax() {
		// The default is strict: an unfinished object, unquoted names and single-quoted strings
		// all throw JsonFormatException.
		assertThrows(JsonFormatException.class, () -> jf.toMap("{\"a\": "));
		assertThrows(JsonFormatException.class, () -> jf.toBean("{x: 1}", Point.class));
		assertThrows(JsonFormatException.class, () -> jf.toList("['a']"));
		// applyExtends changes this instance, so both loose forms parse afterwards.
		jf.applyExtends();
		assertEquals(1, jf.toBean("{x: 1, name: 'single'}", Point.class).x);
		assertEquals(Arrays.asList("a"), jf.toList("['a']"));
	}
}
