/*
 * Checks that the concurrent Pareto sort groups units into fronts by dominance and gives the same
 * fronts when one sorter instance is run twice. It also checks the reference-point grid and the
 * nearest-point distance helper in Util.
 */
package cc.c3q.algo.evolve.fms.nsga.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cc.c3q.thread.queue.QueueManager;
import cc.c3q.thread.queue.ThreadQueueBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ParetoSort4Test {
	/**
	 * Larger values cover smaller ones: a (3,1), b (1,3), c and e (2,2) cover nothing of each
	 * other; c and e cover d (1,1), and everything covers f (0,0).
	 */
	@Test
	void sortsIntoFrontsWithEqualVectorsTogether() {
		// The queue manager is created with 2, activated and unpaused before the sort uses it, and
		// the finally block destroys it whatever the asserts do.
		QueueManager<ThreadQueueBuffer> threads = new QueueManager<>(2);
		threads.setActiveThreadNum();
		threads.setPause(false);
		try {
			List<Unit<String>> units = new ArrayList<>();
			units.add(new Unit<>("f", new double[] {0, 0}));
			units.add(new Unit<>("a", new double[] {3, 1}));
			units.add(new Unit<>("d", new double[] {1, 1}));
			units.add(new Unit<>("b", new double[] {1, 3}));
			units.add(new Unit<>("c", new double[] {2, 2}));
			units.add(new Unit<>("e", new double[] {2, 2}));
			ParetoSort4<String> sort = new ParetoSort4<>(8, threads);
			// The second pass on the same ParetoSort4 must give the same fronts as the first.
			for (int run = 0; run < 2; run++) {
				List<Set<String>> fronts = sort.concurrentSort(units).stream()
						.map(front -> front.stream().map(u -> u.data).collect(Collectors.toSet())).toList();
				// Each front becomes a set of names, so order inside a front is not checked but
				// the order of the fronts is. c and e share (2,2) and both sit in the first front.
				assertEquals(List.of(Set.of("a", "b", "c", "e"), Set.of("d"), Set.of("f")), fronts);
			}
		} finally {
			threads.destroy();
		}
	}

	@Test
	void referencePointsSplitOneIntoEqualParts() {
		// Three coordinates in steps of 1/2 that sum to 1 give C(4,2) = 6 points, listed in
		// ascending lexicographic order.
		assertArrayEquals(new double[][] {{0, 0, 1}, {0, 0.5, 0.5}, {0, 1, 0}, {0.5, 0, 0.5}, {0.5, 0.5, 0}, {1, 0, 0}},
				Util.generateReferencePoints(3, 2));
		// Of (1,0) and (0,0), the nearer to (1,1) is (1,0), at distance 1.
		assertEquals(1.0, Util.minDistance(new double[][] {{1, 0}, {0, 0}}, new double[] {1, 1}), 1e-12);
	}
}
