/*
 * Keeps index-to-offset biases in ascending key order and maps an index to its real position by
 * adding every bias recorded at or before it.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl;

import java.util.Map;
import java.util.TreeMap;

public class SharedBias {
	private Map<Integer, Integer> pnb = new TreeMap<>();

	public Map<Integer, Integer> getPnb() {
		return pnb;
	}

	public void setPnb(Map<Integer, Integer> pnb) {
		this.pnb = pnb;
	}

	/**
	 * Example: with biases {3:2, 8:-1}, index 5 resolves to 7 and index 8 resolves to 9.
	 */
	public int resolveReal(int index) {
		int ret = index;
		for (Map.Entry<Integer, Integer> e : pnb.entrySet()) {
			if (e.getKey() > index) {
				break;
			}
			ret += e.getValue();
		}
		return ret;
	}

	public void addBias(int index, int b) {
		if (pnb.containsKey(index)) {
			pnb.put(index, pnb.get(index) + b);
		} else {
			pnb.put(index, b);
		}
	}

	public SharedBiasPoint pointAt(int idx) {
		return new SharedBiasPoint(this, idx);
	}
}
