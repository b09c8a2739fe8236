/*
 * Collects the set of distinct FastCondition subclasses used anywhere in a node tree. It works by
 * recursive double dispatch: each node's accept calls back into the matching visit method. Or and
 * and nodes merge their children's sets, a not node passes its child's set through, and a leaf
 * adds its own runtime class.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.impl.TreeLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConditionVisitor implements FastNodeVisitor<Set<Class<? extends FastCondition>>>{

	@Override
	public Set<Class<? extends FastCondition>> visitOr(FastOr node,FastEvent event, Map<String, Object> sessionContext, TreeLog log) {
		Set<Class<? extends FastCondition>> conditions = new HashSet<Class<? extends FastCondition>>();
		for(FastNode c : node.getChildren()) {
			// The event, context and log are never read by this visitor, so nulls are passed down.
			// A HashSet merges repeated classes, so and(A1, or(B, A2)), with A1 and A2 both of
			// class A, yields {A, B}.
			Set<Class<? extends FastCondition>> cr = c.accept(null, null, this, null);
			if(cr != null && !cr.isEmpty()) {
				conditions.addAll(cr);
			}
		}
		return conditions;
	}

	@Override
	public Set<Class<? extends FastCondition>> visitAnd(FastAnd and,FastEvent event, Map<String, Object> sessionContext, TreeLog log) {
		Set<Class<? extends FastCondition>> conditions = new HashSet<Class<? extends FastCondition>>();
		for(FastNode c : and.getChildren()) {
			Set<Class<? extends FastCondition>> cr = c.accept(null, null, this, null);
			if(cr != null && !cr.isEmpty()) {
				conditions.addAll(cr);
			}
		}
		return conditions;
	}

	@Override
	public Set<Class<? extends FastCondition>> visitNot(FastNot not,FastEvent event, Map<String, Object> sessionContext, TreeLog log) {
		FastNode c = not.getChild();
		return c.accept(null, null, this, null);
	}

	@Override
	public Set<Class<? extends FastCondition>> visitCondition(FastCondition condition,FastEvent event, Map<String, Object> sessionContext, TreeLog log) {
		Set<Class<? extends FastCondition>> conditions = new HashSet<Class<? extends FastCondition>>();
		// This is the runtime class, so an anonymous subclass such as EdgeEndStub.None counts as
		// its own class, separate from EdgeEndStub.
		conditions.add(condition.getClass());
		return conditions;
	}

}
