package cc.c3q.algo.evolve.fms.svc;

import cc.c3q.algo.evolve.fms.bean.FMSResource;

import java.util.ArrayList;

/**
 * 设备管理：设备下标即其加入次序，并记录设备间的运送时间
 */
public class DeviceManager {
	public final boolean useInsert;
	
	/**
	 * A device's index is its place here; removing or reordering would shift every i_device.
	 */
	protected final ArrayList<FMSResource> devices = new ArrayList<FMSResource>();
	/** Delivery time between two devices of one workshop, by device index. */
	protected long[][] dt = null;
	/** Delivery time between two workshops, by workshop number. */
	protected long[][] ws = null;
	
	public DeviceManager(boolean useInsert) {
		this.useInsert = useInsert;
	}
	
	public void addDevice(FMSResource device) {
		devices.add(device);
	}
	
	public FMSResource[] getDevice() {
		// A new array on each call.
		return devices.toArray(new FMSResource[devices.size()]);
	}
	
	public FMSResource getDevice(int i_device) {
		return devices.get(i_device);
	}
	
	/**
	 * Delivery counts only when both tables are set.
	 */
	public void setDeliverTime(long[][] dt, long[][] ws) {
		this.dt = dt;
		this.ws = ws;
	}
	
	public long[][] getDT() {
		return dt;
	}
	
	public long[][] getWS() {
		return ws;
	}
	
	/**
	 * 计算零件从 last_device 运送到 i_device 的时间：同一车间内用设备间时间，否则用车间间时间
	 */
	public long getDeliverTime(int i_device, int last_device) {
		if (dt == null || ws == null) return 0;
		int from = devices.get(last_device).workshop;
		int to = devices.get(i_device).workshop;
		// Example: devices in workshops 0 and 2 give ws[0][2]; within one workshop,
		// dt[last_device][i_device].
		return from == to ? dt[last_device][i_device] : ws[from][to];
	}
}
