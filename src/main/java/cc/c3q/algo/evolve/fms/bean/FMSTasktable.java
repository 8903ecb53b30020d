package cc.c3q.algo.evolve.fms.bean;

/**
 * One started task of the record: which device ran which step of which part, and when.
 */
public class FMSTasktable {
	public String deviceType;
	public String deviceName;
	public String product;
	public String partName;
	public int index;
	public int step;
	public int total;
	/**
	 * Start and end are absolute times, which already include FMSGeneTool.offset.
	 */
	public long startTime;
	public long endTime;
	
	public FMSTasktable() {}
	
	/**
	 * Only the order's product is kept; a null order throws.
	 */
	public FMSTasktable(String deviceType, String deviceName, FMSOrder order, String partName,
			int index, int step, int total, long startTime, long endTime) {
		this.deviceType = deviceType;
		this.deviceName = deviceName;
		this.product = order.product;
		this.partName = partName;
		this.index = index;
		this.step = step;
		this.total = total;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
