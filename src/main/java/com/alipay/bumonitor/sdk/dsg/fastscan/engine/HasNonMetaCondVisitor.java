/*
 * Reports whether a rule tree contains at least one leaf that is not a MetaOnlyCondition. Or and
 * and nodes are handled the same way and return true on the first such leaf. A not node just
 * passes its child's answer through, because negation does not change which conditions exist.
 * Empty or/and nodes give false.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.impl.TreeLog;

import java.util.Map;

public class HasNonMetaCondVisitor implements FastNodeVisitor<Boolean>{

	@Override
	public Boolean visitOr(FastOr node, FastEvent event, Map sessionContext, TreeLog log) {
		for(FastNode c : node.getChildren()) {
			// Unboxing is safe here, because every method of this visitor returns true or false,
			// never null.
			boolean cr = c.accept(null, null, this, null);
			if(cr) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Boolean visitAnd(FastAnd and, FastEvent event, Map sessionContext, TreeLog log) {
		for(FastNode c : and.getChildren()) {
			boolean cr = c.accept(null, null, this, null);
			if(cr) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Boolean visitNot(FastNot not, FastEvent event, Map sessionContext, TreeLog log) {
		// For example, not(plainCond) gives true, and and(metaCond, not(plainCond)) also gives
		// true.
		return not.getChild().accept(null, null, this, null);
	}

	@Override
	public Boolean visitCondition(FastCondition condition, FastEvent event, Map sessionContext, TreeLog log) {
		return !(condition instanceof MetaOnlyCondition);
	}
	
}
