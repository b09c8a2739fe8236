/*
 * An "and" node holding an ordered list of child nodes. accept routes to the visitor's visitAnd.
 * How the children combine is decided by each visitor, not by this class.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.impl.TreeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FastAnd implements FastNode {

	private static final long serialVersionUID = 4132586435021815498L;

	private List<FastNode> children = new ArrayList<>();
	
	@Override
	public <R> R accept(FastEvent fastEvent, Map<String,Object> sessionContext, FastNodeVisitor<R> visitor,TreeLog log) {
		return visitor.visitAnd(this,fastEvent,sessionContext,log);
	}

	public FastAnd () {
		
	}

	/**
	 * If the varargs array itself is null, the node has no children. Null elements inside the
	 * array are added as they are.
	 */
	public FastAnd (FastNode... nodes) {
		if(nodes != null) {
			for(FastNode node : nodes) {
				children.add(node);
			}
		}
	}

	/**
	 * Returns the live list, so changes made through it change this node.
	 */
	public List<FastNode> getChildren() {
		return children;
	}

	public void setChildren(List<FastNode> children) {
		this.children = children;
	}
	
	@Override
	public String toString() {
		// FastRuleExeVisitor uses this text as the label for the child's log branch.
		return "and";
	}

}
