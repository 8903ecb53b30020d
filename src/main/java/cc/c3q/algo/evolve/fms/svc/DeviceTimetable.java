/*
 * Tracks, for each device index, when that device is next free. use books an operation after both
 * ctime and that time, calcTime previews the same sum, and reset returns each device to its delay.
 */
package cc.c3q.algo.evolve.fms.svc;

/**
 * 设备的时间表：每台设备顺序加工，记录其最后一个操作的完成时间
 */
public class DeviceTimetable implements DeviceTimetableImpl {
	protected final DeviceManager manager;
	protected final long[] endtime;
	
	public DeviceTimetable(DeviceManager manager) {
		this.manager = manager;
		this.endtime = new long[manager.getDevice().length];
		reset();
	}
	
	@Override
	public DeviceManager getManager() {
		return manager;
	}
	
	@Override
	public void reset() {
		for (int i = 0; i < endtime.length; i++) {
			endtime[i] = manager.getDevice(i).delay;
		}
	}
	
	@Override
	public long getEndtime() {
		long ret = 0;
		for (long t : endtime) {
			if (t > ret) ret = t;
		}
		return ret;
	}
	
	@Override
	public long getDeviceEndtime(int i_device) {
		return endtime[i_device];
	}
	
	@Override
	public long use(int i_device, long ctime, long time) {
		endtime[i_device] = calcTime(i_device, ctime, time);
		return endtime[i_device];
	}
	
	@Override
	public long calcTime(int i_device, long ctime, long time) {
		// Worked case: for a device free at 5 and time 3, ctime 2 gives an end of 8, while ctime 7
		// gives an end of 10.
		return Math.max(ctime, endtime[i_device]) + time;
	}
}
