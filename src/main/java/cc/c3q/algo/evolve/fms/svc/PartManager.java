/*
 * Flattens missions into parallel arrays indexed by a part number, which the timetable and
 * snapshot code use to look up a part's order, mission, existing state and name. For each order
 * the constructor adds count new parts, then one part per Exist entry. It also totals the
 * processes still to run and the parts and processes of level-2 and level-3 missions. All arrays
 * are built once in the constructor and the totals are fixed from then on.
 */
package cc.c3q.algo.evolve.fms.svc;

import cc.c3q.algo.evolve.fms.bean.FMSMission;
import cc.c3q.algo.evolve.fms.bean.FMSOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PartManager {
	public final List<FMSMission> missions;
	/**
	 * Each new part adds all of its order's processes; each existing part adds only the processes
	 * - step left.
	 */
	public final int processCount;
	public final int importantProcessCount;
	public final int urgentProcessCount;
	public final int importantPartCount;
	public final int urgentPartCount;

	protected final int[] partIndex;
	protected final FMSOrder.Exist[] partExist;//NOTE: 原料所在步骤和剩余加工时间(仅供参考)
	//注意 partIndex 与 partArray 对这同一零件的记录方式
	//  partIndex 在 已下单 的情况下递增[0,count)，在 半成品 情况下使用非正值(0, -1, ..., -(n-1))
	//  partArray 中零件次序重复记录 count 次
	protected final FMSOrder[] partArray;
	/**
	 * Mission of each part, parallel to partArray.
	 */
	protected final FMSMission[] partMission;
	
	public PartManager(List<FMSMission> missions) {
		int processCount = 0;
		int importantProcessCount = 0;
		int urgentProcessCount = 0;
		
		int importantPartCount = 0;
		int urgentPartCount = 0;

		List<Integer> partIndex = new ArrayList<Integer>();
		List<FMSOrder.Exist> partExist = new ArrayList<FMSOrder.Exist>();
		List<FMSOrder> partArray = new ArrayList<FMSOrder>();
		List<FMSMission> partMission = new ArrayList<FMSMission>();
		
		for(FMSMission mission: missions) {
			for(FMSOrder order: mission.orders) {
				// For an order with count 2 and two Exist entries, partIndex gets 0, 1, 0, -1; the
				// repeated 0 is told apart because existing parts take their name from the Exist.
				for(int i = 0; i < order.count; i++) {
					partArray.add(order);
					partExist.add(null);
					partIndex.add(i);
					partMission.add(mission);
				}
				processCount += order.count * order.processes.size();
				if(mission.level == 2) {
					importantPartCount += order.count;
					importantProcessCount += order.count * order.processes.size();
				}
				if(mission.level == 3){
					urgentPartCount += order.count;
					urgentProcessCount += order.count * order.processes.size();					
				}
				if(order.exists != null) {
					for(int i = 0; i < order.exists.size(); i++) {
						FMSOrder.Exist exist = order.exists.get(i);
						partArray.add(order);
						partExist.add(exist);
						partIndex.add(-i);
						partMission.add(mission);
						// Remaining processes of an existing part, e.g. 4 processes at step 1
						// leave 3.
						int pc = order.processes.size() - exist.step;
						processCount += pc;
						if(mission.level == 2) importantProcessCount += pc;
						if(mission.level == 3) urgentProcessCount += pc;
					}
					// Existing parts count towards the level totals like new ones.
					if(mission.level == 2) importantPartCount += order.exists.size();
					if(mission.level == 3) urgentPartCount += order.exists.size();
				}
			}
		}
		int[] iarr = new int[partIndex.size()];
		FMSOrder.Exist[] pext = new FMSOrder.Exist[partExist.size()];
		FMSOrder[] parr = new FMSOrder[partArray.size()];
		FMSMission[] marr = new FMSMission[partMission.size()];
		
		for(int i = 0; i < iarr.length; i++) {
			iarr[i] = partIndex.get(i);
		}
		partExist.toArray(pext);
		partArray.toArray(parr);
		partMission.toArray(marr);

		this.missions = missions;
		this.partIndex = iarr;
		this.partExist = pext;
		this.partArray = parr;
		this.partMission = marr;
		this.processCount = processCount;
		this.importantProcessCount = importantProcessCount;
		this.urgentProcessCount = urgentProcessCount;
		this.importantPartCount = importantPartCount;
		this.urgentPartCount = urgentPartCount;		
	}
	
	public int getPartCount() {
		return partIndex.length;
	}
	
	public int getPartIndex(int index) {
		return partIndex[index];
	}
	public FMSOrder.Exist getPartExist(int index) {
		return partExist[index];
	}
	public FMSOrder getPartInfo(int index) {
		return partArray[index];
	}
	public FMSMission getPartMission(int index) {
		return partMission[index];
	}
	public FMSOrder[] getParts() {
		// The array is copied, but the FMSOrder objects in it are shared.
		return Arrays.copyOf(partArray, partArray.length);
	}
	
	/**
	 * A new part starts at process 0, an existing one at its recorded step.
	 */
	public int getPartStartProcess(int index) {
		FMSOrder.Exist exist = getPartExist(index);
		return exist == null ? 0 : exist.step;
	}
	/**
	 * An existing part keeps its Exist name; a new one is product:index, e.g. "gear:1".
	 */
	public String getPartName(int index) {
		FMSOrder.Exist exist = getPartExist(index);
		if(exist != null) return exist.name;
		int i = getPartIndex(index);
		String name = getPartInfo(index).product;
		return name+":"+i;
	}

}
