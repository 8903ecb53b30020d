package cc.c3q.algo.evolve.fms;

import cc.c3q.algo.evolve.fms.bean.FMSCalcResult;
import cc.c3q.algo.evolve.fms.nsga.ctrl.NsgaScheduling1;
import cc.c3q.algo.evolve.fms.nsga.svc.NsgaObjectiveSingle;
import cc.c3q.algo.evolve.fms.svc.FMSGeneTool;
import cc.c3q.algo.evolve.fms.svc.FMSJsonConfig;
import cc.c3q.algo.evolve.fms.svc.FMSSnapshot;
import cc.c3q.algo.evolve.fms.svc.PartTimetable;

import java.io.IOException;

/**
 * Schedules a problem file, then cuts the best schedule at a time.
 * <p>Arguments: the problem's JSON file and the cut time.</p>
 */
public class Example {
	/**
	 * Expects the problem's JSON file as args[0] and the cut time as args[1]; a missing argument
	 * throws before any worker starts.
	 */
	public static void main(String[] args) throws IOException {
		FMSGeneTool geneTool = FMSJsonConfig.readConfig(args[0], "UTF-8");
		long cut = Long.parseLong(args[1]);
		try {
			System.out.println(String.format("parts: %d, processes: %d",
					geneTool.partManager.getPartCount(), geneTool.partManager.processCount));
			NsgaObjectiveSingle objective = new NsgaObjectiveSingle(geneTool.partManager, geneTool.deviceManager);
			// Population of 40; the run ends once the best has stood 10 generations.
			FMSCalcResult result = new NsgaScheduling1(geneTool, objective, null).calculateDynamic(0.2, 40, 10);
			// The first generation's fittest is the default schedule; objectives are negated end times.
			FMSCalcResult.DataUnit best = result.data.get(0);
			// Objectives are negated end times, so the highest value is the shortest schedule.
			for (FMSCalcResult.DataUnit unit : result.data) {
				if (unit.objective[0] > best.objective[0]) best = unit;
			}
			System.out.println(String.format("default makespan: %d", (long) -result.data.get(0).objective[0]));
			System.out.println(String.format("best makespan: %d, generations: %d", (long) -best.objective[0], result.data.size()));
			FMSSnapshot snapshot = new FMSSnapshot(new PartTimetable(geneTool.partManager, geneTool.deviceManager));
			System.out.println(snapshot.snapshot(geneTool, best.chromosome, cut));
		} finally {
			// Runs even when scheduling throws, so the workers are always ended.
			geneTool.threadManager.destroy();
		}
	}
}
