/*
 * A condition that sees only the event's meta, not the rest of the event. execute is final and
 * forwards the meta to exe, so subclasses implement exe. HasNonMetaCondVisitor tells these leaves
 * apart from other conditions.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.dsg.ContentMeta;

import java.util.Map;

public abstract class MetaOnlyCondition extends FastCondition {

	private static final long serialVersionUID = -9121259454829286433L;

	@Override
	public final boolean execute(FastEvent event, Map<String, Object> sessionContext) {
		return exe(event.getMeta(),sessionContext);
	}


    public abstract boolean exe(ContentMeta meta,Map<String,Object> sessionContext);
}
