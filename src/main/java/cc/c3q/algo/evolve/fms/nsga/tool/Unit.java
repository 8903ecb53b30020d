package cc.c3q.algo.evolve.fms.nsga.tool;

/**
 * One member of a sort: the data and its objective vector, which Util shifts and scales in place.
 */
public class Unit<T> {
	public final T data;
	/**
	 * Not copied: the caller's array is the one changed.
	 */
	public final double[] values;
	
	public Unit(T data, double[] values) {
		this.data = data;
		this.values = values;
	}
}
