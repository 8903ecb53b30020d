/*
 * Checks that ObjectPool calls its function with null to create an object and with the freed
 * object to reuse one, that alloc returns what the function returns, and that freed objects come
 * back last in, first out.
 */
package cc.c3q.thread.queue.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ObjectPoolTest {
	@Test
	void allocCreatesWhenEmptyAndReusesFreedObjectsLastInFirstOut() {
		ObjectPool<StringBuilder> pool = new ObjectPool<>(t -> t != null ? t.append("|reset") : new StringBuilder("new"));
		StringBuilder a = pool.alloc();
		StringBuilder b = pool.alloc();
		assertNotSame(a, b);
		assertEquals("new", a.toString());
		pool.free(a);
		pool.free(b);
		assertEquals(2, pool.size());
		// b was freed last, so it comes out first; a's reuse passes through the function, which
		// appends "|reset" to it.
		assertSame(b, pool.alloc());
		assertSame(a, pool.alloc());
		assertEquals("new|reset", a.toString());
		// The pool is empty again, so this alloc gets a freshly created object.
		assertEquals("new", pool.alloc().toString());

		// This function ignores its argument, so alloc returns a new array instead of the freed
		// one.
		ObjectPool<int[]> swapping = new ObjectPool<>(t -> new int[1]);
		int[] freed = swapping.alloc();
		swapping.free(freed);
		assertNotSame(freed, swapping.alloc());
	}
}
