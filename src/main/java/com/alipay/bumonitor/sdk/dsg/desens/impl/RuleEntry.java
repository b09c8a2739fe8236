/*
 * Pairs a fast-scan rule with the desensitization plan for its matches; both fields are plain
 * mutable references that start out null.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl;

import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastRule;

public class RuleEntry {
	private FastRule scanRule;
	private DesensPlan desensPlan;

	public FastRule getScanRule() {
		return scanRule;
	}

	public void setScanRule(FastRule scanRule) {
		this.scanRule = scanRule;
	}

	public DesensPlan getDesensPlan() {
		return desensPlan;
	}

	public void setDesensPlan(DesensPlan desensPlan) {
		this.desensPlan = desensPlan;
	}
}
