/*
 * Pairs a root node of a condition tree with the data type that a match on this rule stands for.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;

public class FastRule {
	private FastNode root;

	private DataType dataType;

	public FastNode getRoot() {
		return root;
	}

	public void setRoot(FastNode root) {
		this.root = root;
	}

	public String toString() {
		// Requires dataType to be set; otherwise this call fails.
		return "RuleOf(" + dataType.getType() + ")";
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

}
