package cc.c3q.algo.evolve.fms.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PartTimetableTest {
	static PartTimetable timetable(String problem) {
		FMSGeneTool tool = FMSJsonConfig.readConfig(problem);
		// Only the timetable is needed, so the threads are stopped at once.
		tool.threadManager.destroy();
		return new PartTimetable(tool.partManager, tool.deviceManager);
	}

	@Test
	void executesASequenceWithDeliveryDelaysAndExistingParts() {
		PartTimetable ptb = timetable(FMSJsonConfigTest.PROBLEM);
		// q:0 on the press 0-4; p:0 on A:2 0-2.
		assertEquals(4, ptb.executeOrder(2, 0).time);
		ptb.executeOrder(0, 1);
		assertEquals(2, ptb.getPartEndtime(0));
		// old resumes at step 1 at 3, but B:1 is busy until 4: 4-7.
		ptb.executeOrder(1, 0);
		assertEquals(7, ptb.getPartEndtime(1));
		// p:0 crosses from workshop 0 to 1 (5): ready 7, B:1 free 7: 7-10.
		ptb.executeOrder(0, 0);
		assertEquals(10, ptb.getPartEndtime(0));
		// q:0 from the press: to A:1 takes 2 (6-9), to A:2 takes 3 and A:2 is free at 2 (7-10).
		assertEquals(9, ptb.calcOrder(2, 0));
		assertEquals(10, ptb.calcOrder(2, 1));
		assertEquals(4, ptb.getPartEndtime(2));
		assertEquals(0, ptb.getDeviceEndtime(0));
		assertEquals(1, ptb.getPartStep(2));
		ptb.executeOrder(2, 0);
		assertEquals(9, ptb.getPartEndtime(2));
		// old and p:0 back to the press across workshops: 12-13 and 15-16.
		ptb.executeOrder(1, 0);
		ptb.executeOrder(0, 0);
		assertEquals(13, ptb.getPartEndtime(1));
		assertEquals(16, ptb.getPartEndtime(0));
		assertEquals(3, ptb.getPartStep(0));
		assertEquals(9, ptb.getDeviceEndtime(0));
		assertEquals(2, ptb.getDeviceEndtime(1));
		assertEquals(10, ptb.getDeviceEndtime(2));
		assertEquals(16, ptb.getEndtime());

		// reset returns to the state read from the input: old is free at 3, and the overall end is
		// 4 from B:1's busy time.
		ptb.reset();
		assertEquals(3, ptb.getPartEndtime(1));
		assertEquals(4, ptb.getEndtime());
	}

	@Test
	void findsTheDeviceThatStartsOrEndsFirst() {
		// fast is busy until 6 and takes 1, slow is free and takes 10.
		PartTimetable ptb = timetable("{\"resource\": {\"fast\": [1, 6], \"slow\": 1}, \"missions\": [{\"orders\": "
				+ "[{\"product\": \"x\", \"processes\": [{\"fast\": 1, \"slow\": 10}, {\"slow\": 2, \"fast\": 2}]}]}]}");
		// slow can start at 0 but ends at 10, while fast waits until 6 and ends at 7.
		assertEquals(1, ptb.findEarlyStartDevice(0));
		assertEquals(0, ptb.findEarlyEndDevice(0));
		ptb.executeOrder(0, 0);
		assertEquals(7, ptb.getPartEndtime(0));
		// Both start at 7 and end at 9: the first operation wins the tie.
		assertEquals(0, ptb.findEarlyStartDevice(0));
		assertEquals(0, ptb.findEarlyEndDevice(0));
	}
}
