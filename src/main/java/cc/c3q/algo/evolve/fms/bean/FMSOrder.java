package cc.c3q.algo.evolve.fms.bean;

import java.util.List;

/**
 * 订单：count 个新零件及已在加工中的零件，各自按同一工序路线加工
 */
public class FMSOrder {
	public int count;
	public String product;
	public List<Exist> exists;
	/**
	 * In route order; every part of the order, new or existing, follows this list.
	 */
	public List<FMSProcess> processes;
	
	public FMSOrder() {}
	
	/**
	 * Takes exists before product, unlike the field order.
	 */
	public FMSOrder(int count, List<Exist> exists, String product, List<FMSProcess> processes) {
		this.count = count;
		this.exists = exists;
		this.product = product;
		this.processes = processes;
	}
	
	/**
	 * A part already under way: the step it is at, its name and the time until it is free.
	 */
	public static class Exist {
		public int step;
		public String name;
		/**
		 * Time until the part is free.
		 */
		public long delay;
		
		public Exist(int step, String name, long delay) {
			this.step = step;
			this.name = name;
			this.delay = delay;
		}
	}
}
