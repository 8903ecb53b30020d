/*
 * Scores a schedule by its end time multiplied by penalties for parts that finish after their
 * mission's expected time. Late parts are counted by mission level, and the product is negated so
 * that better schedules get larger values.
 */
package cc.c3q.algo.evolve.fms.nsga.svc;

import cc.c3q.algo.evolve.fms.bean.FMSMission;
import cc.c3q.algo.evolve.fms.svc.DeviceManager;
import cc.c3q.algo.evolve.fms.svc.PartManager;
import cc.c3q.algo.evolve.fms.svc.PartTimetable;

import org.jgap.Genotype;
import org.jgap.IChromosome;

/**
 * <h1>染色体目标函数处理</h1>
 * <ul>
 * <li>目标函数：最小完成时间，按各级别超时任务个数加权
 * </ul>
 */
public class NsgaObjectiveSingleLevel extends NsgaObjective {

	public final PartManager partManager;
	public final DeviceManager deviceManager;
	
	protected final PartTimetable ptb;
	
	/**
	 * 构造函数
	 * 
	 * @param partManager 零件加工路线和时间
	 * @param deviceManager 设备
	 */
	public NsgaObjectiveSingleLevel(PartManager partManager, DeviceManager deviceManager) {
		super();
		this.partManager = partManager;
		this.deviceManager = deviceManager;
		this.ptb = new PartTimetable(partManager, deviceManager);
	}

	/** {@inheritDoc} */
	@Override
	public NsgaObjectiveSingleLevel newInstance() {
		return new NsgaObjectiveSingleLevel(this.partManager, this.deviceManager);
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
		long[] ret = new long[4];
		
		int partCount = ptb.manager.getPartCount();
		
		//统计超时的个数
		for (int i = 0; i < partCount; i++) {
			
			// Parts with step 0 are skipped and never counted as late.
			if (ptb.getPartStep(i) != 0) {
				FMSMission mission = ptb.manager.getPartMission(i);
				if (ptb.getPartEndtime(i) > mission.expect) {
					// Levels 1, 2 and 3 are counted into slots 3, 2 and 1; any other level throws.
					switch(mission.level) {
					case 1:
						ret[3]++;		
						break;
					case 2:
						ret[2]++;
						break;
					case 3:
						ret[1]++;
						break;
					default:
						throw new IllegalStateException("Unknown Mission Level");
						
					}
				}
			}			
		}
		
		ret[0] = ptb.getEndtime();
		
		// Each late level-3 or level-2 part adds 3 to its factor, and each late level-1 part adds
		// 1. Example: end time 100, one late level-3 part, two late level-1 parts gives 100*4*1*3
		// = 1200, returned as -1200.
		long val = ret[0] * (1 + 3l * ret[1]) * (1 + 3l * ret[2]) * (1 + ret[3]);
		
		return new double[] {-val};
	}

}
