package cc.c3q.algo.evolve.fms.svc;

import cc.c3q.algo.evolve.fms.bean.FMSOperation;
import cc.c3q.algo.evolve.fms.bean.FMSOrder;
import cc.c3q.algo.evolve.fms.bean.FMSProcess;

import java.util.Arrays;

/**
 * 零件的时间表
 */
public class PartTimetable {

/** 过程中的零件管理 */
public final PartManager manager;
/** 对应的设备时间表 */
public final DeviceTimetableImpl dTimetable;

/** 零件对应的时间 */
protected final long[] timetable;
/** 零件对应的工序 */
protected final int[] processStep;
/** 零件对应的上一个操作的设备 */
protected final int[] lastDevice;

/**
 * 创建零件时间表
 * 
 * @param manager -
 * @param dmanager -
 */
public PartTimetable(PartManager manager, DeviceManager dmanager) {
	
	// Every per-part array is sized once from the part count; reset() fills them from the same
	// count, so a manager whose count grows after construction would index past their ends.
	int partSize = manager.getPartCount();
	lastDevice =  new int[partSize];
	processStep = new int[partSize];
	timetable = new long[partSize];
	
	this.manager = manager;
	// Both branches build the same DeviceTimetable, so useInsert has no effect on which device
	// timetable is used here.
	if (dmanager.useInsert) {
		dTimetable = new DeviceTimetable(dmanager);
	} else {
		dTimetable = new DeviceTimetable(dmanager);
	}
	reset();
}

/**
 * 对应的设备管理器
 */
public DeviceManager getDeviceManager() {
	return dTimetable.getManager();
}

/**
 * 重置这个时间表
 * 
 * @return this
 */
public PartTimetable reset() {
	int partSize = manager.getPartCount();
	for (int i = 0; i < partSize; i++) {
		FMSOrder.Exist exist = manager.getPartExist(i);
		// A part with no exist entry starts at time 0 on step 0; otherwise it resumes at its
		// recorded delay and step.
		timetable[i] = exist == null ? 0 : exist.delay;
		processStep[i] = exist == null ? 0 : exist.step;
	}
	// -1 marks "no previous device", which makes calcDeliverTime return 0 for a part's first
	// operation.
	Arrays.fill(lastDevice, -1);
	// Device state is reset with part state so the two timetables always describe the same
	// schedule.
	dTimetable.reset();
	return this;
}

/**
 * 获取目前总体完工时间：即所有零件完工的最大值
 */
public long getEndtime() {
	return dTimetable.getEndtime();
}

/**
 * 获取某一完工时间
 * 
 * @param i_part -
 */
public long getPartEndtime(int i_part) {
	return timetable[i_part];
}

/**
 * 获取某零件的工序步骤
 * 
 * @param i_part -
 */
public int getPartStep(int i_part) {
	return processStep[i_part];
}

/**
 * 获取某一设备的完工时间
 * 
 * @param i_device -
 */
public long getDeviceEndtime(int i_device) {
	return dTimetable.getDeviceEndtime(i_device);
}

/**
 * 寻找某零件的下一个最早开始处理的设备：可能不是该工序步骤的最后一个可用设备
 * <p>
 * 零件最早开始时间定义为：上一个操作结束时间 + 运送时间 ; 设备的最早开始时间由定义为：该设备的最后一个操作结束时间
 * </p>
 * 
 * @param i_part -
 * @return 设备的某一下标 {@link FMSProcess#operations}
 * @throws IllegalStateException 没有设备执行该工序
 * @see #nextOperation(int, int)
 * @see #executeOrder(int, int)
 * @see #calcOrder(int, int)
 */
public int findEarlyStartDevice(int i_part) {
	long ctime = timetable[i_part];
	int cstep = processStep[i_part];
	FMSProcess proc = manager.getPartInfo(i_part).processes.get(cstep);
	
	long endtime = Long.MAX_VALUE;
	int i_operation = -1;
	
	// Ties keep the earlier operation index because only a strictly smaller time replaces the
	// best. An empty operation list leaves i_operation at -1.
	for (int i = 0, size = proc.operations.size(); i < size; i++) {
		FMSOperation operation = proc.operations.get(i);
			
		long ed = dTimetable.getDeviceEndtime(operation.i_device);
		long start = ctime + calcDeliverTime(i_part, operation.i_device);
		// Start is the later of part arrival and device free time, e.g. part ready at 100 plus
		// delivery 20 against device free at 110 gives 120.
		ed = Math.max(start, ed);
		if (ed < endtime) {
			endtime = ed;
			i_operation = i;
		}
	}
	
	if (i_operation == -1) {
		throw new IllegalStateException("No Device to use");
	}
	
	return i_operation;
}

/**
 * 寻找某零件的下一个最早完成加工的设备：可能不是该工序步骤的最后一个可用设备
 * <p>
 * 零件最早开始时间定义为：上一个操作结束时间 + 运送时间 ;<br>
 * 设备的最早开始时间由定义为：该设备的最后一个操作结束时间;<br>
 * 设备的最早完成时间即最早开始时间 + {@link FMSOperation#time 该操作加工时间}。
 * </p>
 * 
 * @param i_part -
 * @return 设备的某一下标 {@link FMSProcess#operations}
 * @throws IllegalStateException 没有设备执行该工序
 * @see #nextOperation(int, int)
 * @see #executeOrder(int, int)
 * @see #calcOrder(int, int)
 */
public int findEarlyEndDevice(int i_part) {
	long ctime = timetable[i_part];
	int cstep = processStep[i_part];
	FMSProcess proc = manager.getPartInfo(i_part).processes.get(cstep);
	
	long endtime = Long.MAX_VALUE;
	int i_operation = -1;
	
	for (int i = 0, size = proc.operations.size(); i < size; i++) {
		FMSOperation operation = proc.operations.get(i);
			
		long ed = dTimetable.getDeviceEndtime(operation.i_device);
		long start = ctime + calcDeliverTime(i_part, operation.i_device);
		// Same as findEarlyStartDevice but adds processing time, so a slower device that frees up
		// earlier can lose, e.g. 120+50=170 beats 110+80=190.
		ed = Math.max(start, ed) + operation.time;
		
		if (ed < endtime) {
			endtime = ed;
			i_operation = i;
		}
	}
	
	if (i_operation == -1) {
		throw new IllegalStateException("No Device to use");
	}
	
	return i_operation;
}

/**
 * 寻找某零件的下一个操作
 * 
 * @param i_part -
 * @param i_operation 对应 {@link FMSProcess#operations}
 * @return 对应工序中该下标的设备操作
 */
public FMSOperation nextOperation(int i_part, int i_operation) {
	// Uses the part's current step, so this must be called before executeOrder advances it.
	int cstep = processStep[i_part];
	FMSProcess process = manager.getPartInfo(i_part).processes.get(cstep);
	return process.operations.get(i_operation);
}

/**
 * 把指定的零件应用到对应的下一个工序对应的设备上
 * 
 * @param i_part 零件下标
 * @param i_operation 与零件对应的下一个工序的下标
 * @return 被应用过的设备操作
 * @see #nextOperation(int, int)
 */
public FMSOperation executeOrder(int i_part, int i_operation) {
	FMSOperation operation = nextOperation(i_part, i_operation);
	
	// Delivery time is read before lastDevice is overwritten below; reordering these lines would
	// measure from the new device to itself.
	long ctime = timetable[i_part] + calcDeliverTime(i_part, operation.i_device);
	long endtime = dTimetable.use(operation.i_device, ctime, operation.time);
	// Advancing the step after the last process makes later lookups index past the process list.
	processStep[i_part] ++;
	lastDevice[i_part] = operation.i_device;
	timetable[i_part] = endtime;
	return operation;
}

/**
 * Same arrival computation as executeOrder but without changing any state, so candidates can be
 * compared before committing.
 */
public long calcOrder(int i_part, int i_operation) {
	FMSOperation operation = nextOperation(i_part, i_operation);
	
	long ctime = timetable[i_part] + calcDeliverTime(i_part, operation.i_device);
	return dTimetable.calcTime(operation.i_device, ctime, operation.time);
}

/**
 * 计算零件输送的时间
 * 
 * @param i_part 零件下标
 * @param i_device 指定该零件要输送到后续某一设备
 * @return 对应的花费时间 ms 
 */
public long calcDeliverTime(int i_part, int i_device) {
	int last_device = lastDevice[i_part];
	if (last_device == -1) {
		return 0;
	}
	// Argument order is (target, previous) device.
	return dTimetable.getManager().getDeliverTime(i_device, last_device);
}

public void printTime() {
	for (int i = 0; i < timetable.length; i++) {
		System.out.print(", " + timetable[i]);
	}
	System.out.println();
	for (int i = 0; i < processStep.length; i++) {
		System.out.print(", " + processStep[i]);
	}
	System.out.println();
}
}
