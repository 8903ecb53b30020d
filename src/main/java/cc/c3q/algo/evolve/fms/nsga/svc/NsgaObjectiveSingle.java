/*
 * A single objective: the negated end time of the timetable that the chromosome's genes build.
 * Negation makes shorter schedules rank higher in the descending sort of
 * NsgaBulkFitness.calcSingle.
 */
package cc.c3q.algo.evolve.fms.nsga.svc;

import cc.c3q.algo.evolve.fms.svc.DeviceManager;
import cc.c3q.algo.evolve.fms.svc.PartManager;
import cc.c3q.algo.evolve.fms.svc.PartTimetable;

import org.jgap.Genotype;
import org.jgap.IChromosome;

/**
 * <h1>染色体目标函数处理</h1>
 * <ul>
 * <li>目标函数：最小完成时间
 * </ul>
 */
public class NsgaObjectiveSingle extends NsgaObjective {

	public final PartManager partManager;
	public final DeviceManager deviceManager;
	
	/**
	 * getTotalObjective resets and refills this timetable, so concurrent evaluation needs separate
	 * instances.
	 */
	protected final PartTimetable ptb;
	
	/**
	 * 构造函数
	 * 
	 * @param partManager 零件加工路线和时间
	 * @param deviceManager 设备
	 */
	public NsgaObjectiveSingle(PartManager partManager, DeviceManager deviceManager) {
		super();
		this.partManager = partManager;
		this.deviceManager = deviceManager;
		this.ptb = new PartTimetable(partManager, deviceManager);
	}

	/** {@inheritDoc} */
	@Override
	public NsgaObjectiveSingle newInstance() {
		// The copy shares the managers but builds a fresh timetable.
		return new NsgaObjectiveSingle(this.partManager, this.deviceManager);
	}
	
	/** {@inheritDoc} */
	@Override
	public PartTimetable getPartTimetable() {
		return this.ptb;
	}
	
	/** {@inheritDoc} */
	@Override
	public IChromosome getFittestChromosome(Genotype population) {
		return population.getFittestChromosome();
	}

	/** {@inheritDoc} */
	@Override
	public double[] getCurrentObjective(PartTimetable ptb, int geneOperateIndex) {
		// For example, an end time of 120 gives {-120}.
		return new double[]{-ptb.getEndtime()};
	}

}
