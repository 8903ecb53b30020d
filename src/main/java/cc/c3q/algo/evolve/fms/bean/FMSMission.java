package cc.c3q.algo.evolve.fms.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 任务：级别 1 普通、2 重要、3 紧急，期望完成时间 expect
 */
public class FMSMission {
	public String name;
	/** Read from and written as "type", the key readConfig reads. */
	@JsonProperty("type")
	public int level;
	/**
	 * The EDF order puts the lower expect first.
	 */
	public long expect;
	public List<FMSOrder> orders;
	
	public FMSMission() {}
	
	public FMSMission(String name, int level, long expect, List<FMSOrder> orders) {
		this.name = name;
		this.level = level;
		this.expect = expect;
		this.orders = orders;
	}
}
