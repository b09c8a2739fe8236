package com.alipay.bumonitor.sdk.dsg.desens.impl;

/**
 * An offset into a text, given at its original index, that follows the edits recorded in its
 * SharedBias.
 */
public class SharedBiasPoint implements Comparable<SharedBiasPoint> {
	/**
	 * The bias is shared by every point of one text, so an edit recorded through one point moves
	 * all later points.
	 */
	private SharedBias bias;

	/**
	 * This is the original index and never changes; only its resolved value does.
	 */
	private int idx;

	public SharedBiasPoint(SharedBias bias, int idx) {
		this.bias = bias;
		this.idx = idx;
	}

	/**
	 * The index in the text as it is now.
	 */
	public int resolveRealIdx() {
		return bias.resolveReal(idx);
	}

	/**
	 * Records a length change at this point, which moves it and every later point.
	 */
	public void bias(int delta) {
		bias.addBias(idx, delta);
	}

	@Override
	public int compareTo(SharedBiasPoint that) {
		// The order follows the current positions, so it depends on the edits recorded so far.
		return resolveRealIdx() - that.resolveRealIdx();
	}

	@Override
	public int hashCode() {
		// Hashes on the original index, which matches equals and stays stable while the bias
		// changes.
		return idx;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SharedBiasPoint)) {
			return false;
		}
		SharedBiasPoint that = (SharedBiasPoint) obj;
		return bias == that.bias && idx == that.idx;
	}
}
