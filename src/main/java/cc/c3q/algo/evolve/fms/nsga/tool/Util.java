/*
 * Numeric helpers for reference-point based selection over Unit value vectors. They build a
 * simplex grid of reference points and can scale it by weights. They translate values so each axis
 * minimum becomes zero, pick one extreme unit per axis, and solve for the intercepts of the
 * hyperplane through those units. The remaining helpers normalise axes by mean or maximum, measure
 * a point's distance to the nearest reference direction, and shuffle arrays. Several helpers edit
 * unit.values in place.
 */
package cc.c3q.algo.evolve.fms.nsga.tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.jgap.RandomGenerator;

public class Util {
	/**
	 * Returns every vector of length dimension whose entries are non-negative multiples of
	 * 1/divide summing to 1. Example with dimension 2 and divide 2: the integer points (0,2),
	 * (1,1) and (2,0) become (0,1), (0.5,0.5) and (1,0).
	 */
	public static double[][] generateReferencePoints(int dimension, int divide) {
		ArrayList<int[]> result = new ArrayList<>(dimension * divide);
		int[] point = new int[dimension];
		generateReferencePoints(result, point, divide, divide, 0);
		{
			int count = 0;
			double[][] ret = new double[result.size()][dimension];
			for (int[] pt : result) {
				for (int k = 0; k < pt.length; k++) {
					ret[count][k] = (double) pt[k] / (double) divide;
				}
				count++;
			}
			result.clear();
			return ret;
		}
	}

	/**
	 * Counts point[cdimension] up from 0 to divideLeft, and for each value recurses on the next
	 * axis with what is left. The last axis takes the whole remainder, so every stored point sums
	 * to divide. Each point is stored as a copy because point is reused.
	 */
	protected static void generateReferencePoints(List<int[]> result, int[] point, int divide, int divideLeft,
			int cdimension) {
		if (divideLeft < 0) {
			throw new IllegalStateException();
		}
		if (point.length - 1 == cdimension) {
			point[cdimension] = divideLeft;
			result.add(Arrays.copyOf(point, point.length));
		} else {
			// The next axis restarts from zero for each new value of this one.
			point[cdimension + 1] = 0;
			generateReferencePoints(result, point, divide, divideLeft - point[cdimension], cdimension + 1);
			if (divideLeft != point[cdimension]) {
				point[cdimension] ++;
				generateReferencePoints(result, point, divide, divideLeft, cdimension);
			}
		}
	}

	/**
	 * Scales axis i of every reference point, in place, by 1 - w_i/sum. Example: weights {1,3}
	 * give factors 0.75 and 0.25.
	 */
	public static void reshapeReferencePoints(double[][] referencePoints, double[] weights) {
		double sum = 0.0;
		for (double w : weights) {
			sum += w;
		}
		for (double[] point : referencePoints) {
			if (weights.length != point.length) {
				throw new IllegalArgumentException();
			}
			for (int i = 0; i < weights.length; i++) {
				point[i] *= (1 - (weights[i] / sum));
			}
		}
	}

	/**
	 * Component-wise minimum over all units; the list must be non-empty.
	 */
	public static <T> double[] getIdealPoint(List<Unit<T>> units) {
		int dimension = units.get(0).values.length;
		double[] point = new double[dimension];
		for (int k = 0; k < dimension; k++) {
			point[k] = Double.POSITIVE_INFINITY;
		}
		for (Unit<?> unit : units) {
			double[] v = unit.values;
			for (int k = 0; k < dimension; k++) {
				if (v[k] < point[k]) {
					point[k] = v[k];
				}
			}
		}
		return point;
	}

	/**
	 * Subtracts in place, after which the ideal point sits at the origin.
	 */
	public static <T> void ZeroToIdealPoint(List<Unit<T>> units, double[] idealPoint) {
		int dimension = idealPoint.length;
		for (Unit<?> unit : units) {
			double[] v = unit.values;
			for (int k = 0; k < dimension; k++) {
				v[k] -= idealPoint[k];
			}
		}
	}

	/**
	 * For each axis k, picks among the not-yet-chosen, not-all-zero units the one whose largest
	 * value on the other axes is smallest. Example: with (5,0.1) and (0.2,4), axis 0 takes the
	 * first unit and axis 1 the second. If no unit qualifies for an axis, null is added.
	 */
	public static <T> ArrayList<Unit<T>> findExtremePoints(List<Unit<T>> units) {
		int dimension = units.get(0).values.length;
		HashSet<Unit<T>> set = new HashSet<>(dimension * 2);
		ArrayList<Unit<T>> result = new ArrayList<>();
		for (int k = 0; k < dimension; k++) {
			Unit<T> minUnit = null;
			double minVal = Double.POSITIVE_INFINITY;
			for (Unit<T> unit : units) {
				if (set.contains(unit)) {
					continue;
				}
				boolean allZero = true;
				double maxDim = Double.NEGATIVE_INFINITY;
				for (int i = 0; i < dimension; i++) {
					if (unit.values[i] != 0) {
						allZero = false;
					}
					if (i != k && unit.values[i] > maxDim) {
						maxDim = unit.values[i];
					}
				}
				if (allZero) {
					continue;
				}
				if (maxDim < minVal) {
					minVal = maxDim;
					minUnit = unit;
				}
			}
			result.add(minUnit);
			set.add(minUnit);
		}
		return result;
	}

	/**
	 * Solves p·x = 1 for the hyperplane through the extreme points; its intercept on axis k is
	 * 1/x_k. Example: points (2,0) and (0,4) give x=(0.5,0.25) and intercepts (2,4).
	 */
	public static <T> double[] getIntercepts(List<Unit<T>> extreme_points) {
		int dimension = extreme_points.get(0).values.length;
		if (extreme_points.size() != dimension) {
			throw new IllegalStateException();
		}
		double[] b = new double[dimension];
		for (int i = 0; i < dimension; i++) {
			b[i] = 1;
		}
		int count = 0;
		// The extra column holds the right-hand side, which guassianElimination fills in.
		double[][] A = new double[extreme_points.size()][dimension + 1];
		for (Unit<T> s : extreme_points) {
			for (int i = 0; i < dimension; i++) {
				A[count][i] = s.values[i];
			}
			count++;
		}
		double[] x = guassianElimination(A, b);
		double[] intercepts = new double[dimension];
		for (int k = 0; k < dimension; k++) {
			intercepts[k] = 1.0 / x[k];
		}
		return intercepts;
	}

	/**
	 * Forward elimination without row swaps, then back substitution. A is overwritten, its last
	 * column must be free for b, and each pivot A[base][base] must be nonzero when it is reached.
	 */
	protected static double[] guassianElimination(double[][] A, double[] b) {
		int dimension = b.length;
		double[] x = new double[dimension];
		int N = A.length;
		for (int i = 0; i < N; i++) {
			A[i][dimension] = b[i];
		}

		for (int base = 0; base < N - 1; base++) {
			for (int target = base + 1; target < N; target++) {
				double ratio = A[target][base] / A[base][base];
				for (int term = 0; term < A[base].length; term++) {
					A[target][term] -= A[base][term] * ratio;
				}
			}
		}

		for (int i = 0; i < N; i++) {
			x[i] = 0;
		}

		for (int i = N - 1; i >= 0; i--) {
			for (int known = i + 1; known < N; known++) {
				A[i][N] -= A[i][known] * x[known];
			}
			x[i] = A[i][N] / A[i][i];
		}

		return x;
	}

	/**
	 * Divides each axis by its mean in place and returns the means; axes with a mean of at most
	 * 1e-8 are left unscaled. Example: values 1 and 3 have mean 2 and become 0.5 and 1.5.
	 */
	public static <T> double[] normalizeMid(List<Unit<T>> units) {
		int dimension = units.get(0).values.length;
		double[] mids = new double[dimension];
		for (Unit<T> unit : units) {
			for (int k = 0; k < dimension; k++) {
				mids[k] += unit.values[k];
			}
		}
		int total = units.size();
		for (int k = 0; k < dimension; k++) {
			mids[k] /= total;
		}
		for (Unit<T> unit : units) {
			for (int k = 0; k < dimension; k++) {
				if (mids[k] > 1e-8) {
					unit.values[k] /= mids[k];
				}
			}
		}
		return mids;
	}

	/**
	 * Maxima start at 0, so an axis with no positive value keeps 0 and is left unscaled.
	 */
	public static <T> double[] normalizeMax(List<Unit<T>> units) {
		int dimension = units.get(0).values.length;
		double[] maxes = new double[dimension];
		for (Unit<T> unit : units) {
			for (int k = 0; k < dimension; k++) {
				if (unit.values[k] > maxes[k]) {
					maxes[k] = unit.values[k];
				}
			}
		}
		for (Unit<T> unit : units) {
			for (int k = 0; k < dimension; k++) {
				if (maxes[k] > 1e-8) {
					unit.values[k] /= maxes[k];
				}
			}
		}
		return maxes;
	}

	public static double minDistance(double[][] referencePoints, double[] point) {
		// squared distance from point p to the line through reference point r:
		// |p|^2 - (p*r)^2/|r|^2
		double p2 = vdot(point, point);
		double min2 = Double.POSITIVE_INFINITY;
		for (double[] r : referencePoints) {
			double pr = vdot(point, r);
			double r2 = vdot(r, r);
			// Near-zero reference vectors have no direction and are skipped; if all are skipped,
			// the result is infinity. Example: p=(1,1) and r=(1,0) give 2 - 1/1 = 1, a distance of
			// 1.
			if (r2 < 1e-9) {
				continue;
			}
			double val = p2 - ((pr * pr) / r2);
			if (val < min2) {
				min2 = val;
			}
		}
		return Math.sqrt(min2);
	}

	public static double vdot(double[] v1, double[] v2) {
		if (v1.length != v2.length) {
			throw new IllegalArgumentException();
		}
		double r = 0;
		for (int i = 0; i < v1.length; i++) {
			r += v1[i] * v2[i];
		}
		return r;
	}

	public static <T> void cardShuffling(RandomGenerator rg, T[] arr) {
		cardShuffling(rg, arr, arr.length);
	}

	/**
	 * Partial Fisher-Yates shuffle: position i swaps with a random index in [i, length), so the
	 * first count slots become a random sample of the whole array.
	 */
	public static <T> void cardShuffling(RandomGenerator rg, T[] arr, int count) {
		for (int i = 0; i < count; i++) {
			int p = i + rg.nextInt(arr.length - i);
			T t = arr[i];
			arr[i] = arr[p];
			arr[p] = t;
		}
	}
}
