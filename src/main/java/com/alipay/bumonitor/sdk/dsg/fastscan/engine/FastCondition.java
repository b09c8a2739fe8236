/*
 * The abstract leaf of a rule tree. accept routes to visitCondition. Subclasses supply the actual
 * test against an event and session context, a display string, and the data type the condition
 * relates to.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.impl.TreeLog;

import java.util.Map;

public abstract class FastCondition implements FastNode {

	private static final long serialVersionUID = -1352091999667228847L;

	public <R> R accept(FastEvent fastEvent, Map<String, Object> sessionContext, FastNodeVisitor<R> visitor,
			TreeLog log) {
		return visitor.visitCondition(this, fastEvent, sessionContext, log);
	}

	public abstract boolean execute(FastEvent event, Map<String, Object> sessionContext);

	public abstract String toString();

	public abstract DataType dataType();

}
