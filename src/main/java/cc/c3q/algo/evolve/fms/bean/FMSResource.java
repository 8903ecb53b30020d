/*
 * Plain data bean for one device, filled through either constructor.
 */
package cc.c3q.algo.evolve.fms.bean;

/**
 * 设备：名称、类型、空闲前的延迟、所在车间和功率
 */
public class FMSResource {
	public String name;
	public String type;
	/** Time until the device is free. */
	public long delay;
	/**
	 * DeviceManager compares workshops to pick device-to-device or workshop-to-workshop delivery
	 * time.
	 */
	public int workshop;
	public double workpower;
	public double freepower;
	
	/**
	 * Short form: no delay, workshop 0 and zero power.
	 */
	public FMSResource(String name, String type) {
		this(name, type, 0L, 0, 0, 0);
	}
	
	public FMSResource(String name, String type, long delay, int workshop, double workpower, double freepower) {
		this.name = name;
		this.type = type;
		this.delay = delay;
		this.workshop = workshop;
		this.workpower = workpower;
		this.freepower = freepower;
	}
}
