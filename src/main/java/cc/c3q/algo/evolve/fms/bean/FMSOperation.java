package cc.c3q.algo.evolve.fms.bean;

/**
 * One way to run a process: on a device, for a processing time.
 */
public class FMSOperation {
	/** 设备下标，对应 DeviceManager 中的设备次序 */
	public int i_device;
	/** 加工时间 */
	public long time;
	
	/**
	 * Nothing is checked; i_device must index a device of DeviceManager.
	 */
	public FMSOperation(int i_device, long time) {
		this.i_device = i_device;
		this.time = time;
	}
}
