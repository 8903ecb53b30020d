/*
 * Plain data: the operations any one of which can carry out this process.
 */
package cc.c3q.algo.evolve.fms.bean;

import java.util.List;

/**
 * 工序：可选的设备操作
 */
public class FMSProcess {
	public List<FMSOperation> operations;
}
