/*
 * A negation node with a single child. accept routes to visitNot, and each visitor decides how the
 * negation applies.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.impl.TreeLog;

import java.util.Map;

public class FastNot implements FastNode {

	private static final long serialVersionUID = 1267077414494022526L;

	/**
	 * The child is null until setChild is called. Every visitor shown calls getChild().accept, so
	 * the child must be set before the node is visited.
	 */
	private FastNode child;
	@Override
	public <R> R accept(FastEvent fastEvent, Map<String,Object> sessionContext, FastNodeVisitor<R> visitor,TreeLog log) {
		return visitor.visitNot(this,fastEvent,sessionContext,log);
	}

	public FastNode getChild() {
		return child;
	}

	public void setChild(FastNode child) {
		this.child = child;
	}
	
	@Override
	public String toString() {
		return "not";
	}

}
