package cc.c3q.algo.evolve.fms.svc;

/**
 * 设备的时间表
 */
public interface DeviceTimetableImpl {
	DeviceManager getManager();
	
	/**
	 * Each device becomes free at its delay again.
	 */
	void reset();
	
	/**
	 * @return the latest end time of all devices
	 */
	long getEndtime();
	
	/**
	 * The end of the device's last operation, or its delay after reset.
	 */
	long getDeviceEndtime(int i_device);
	
	/**
	 * Runs an operation of length time on the device, starting no earlier than ctime.
	 * 
	 * @return the operation's end time
	 */
	long use(int i_device, long ctime, long time);
	
	/**
	 * The end time use would give, without changing anything.
	 */
	long calcTime(int i_device, long ctime, long time);
}
