/*
 * An "or" node holding an ordered list of child nodes. accept routes to the visitor's visitOr.
 * Evaluation order and short-circuiting are left to the visitor.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.impl.TreeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FastOr implements FastNode {

	private static final long serialVersionUID = -446145454116794963L;

	private List<FastNode> children = new ArrayList<>();
	@Override
	public <R> R accept(FastEvent fastEvent, Map<String, Object> sessionContext, FastNodeVisitor<R> visitor,
			TreeLog log) {
		return visitor.visitOr(this, fastEvent, sessionContext, log);
	}

	/**
	 * If the varargs array is null, the list stays empty. Null elements inside the array are kept
	 * as they are.
	 */
	public FastOr(FastNode... nodes) {
		if (nodes != null) {
			for (FastNode node : nodes) {
				children.add(node);
			}
		}
	}

	/**
	 * With no children, FastRuleExeVisitor gives a null result for this node, which
	 * FastRuleService treats as not matched.
	 */
	public FastOr() {
	}

	public List<FastNode> getChildren() {
		return children;
	}

	public void setChildren(List<FastNode> children) {
		this.children = children;
	}

	@Override
	public String toString() {
		return "or";
	}

}
