/*
 * Runs each rule's tree through one shared FastRuleExeVisitor and collects the rules whose root
 * evaluates to true into a MatchSession. All rules in one call share the session context, so
 * conditions can leave values for rules evaluated later in the set's iteration order.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;
import com.alipay.bumonitor.sdk.impl.TreeLog;

import java.util.Map;
import java.util.Set;

/**
 * 
 * 匹配规则服务，用来匹配输入的事件符合哪些规则
 *
 */
public class FastRuleService {
	
	/**
	 * 匹配事件fastEvent可以匹配到的规则
	 */
	public static MatchSession match(FastEvent fastEvent,Set<FastRule> rules) {
		MatchSession matchSession = new MatchSession();
		FastRuleExeVisitor v = new FastRuleExeVisitor();
		for(FastRule r :rules) {
			// The log is created before the null-root check. getDataType must be non-null even for
			// rules that are skipped.
			TreeLog log = new TreeLog("Rule for sensType: " + r.getDataType().toString());
			if(r.getRoot() == null) {
				continue;
			}
			// The same map is passed to every rule in this call, not a fresh one each time.
			Map<String,Object> sessionContext = matchSession.getSessionContext();
			Boolean rst = r.getRoot().accept(fastEvent,sessionContext,v, log.addChild(r.getRoot().toString()));
			// A null result, such as from an empty or/and, counts as no match.
			if(rst != null && rst) {
				matchSession.getMatchedRules().add(r);
			}
			// The assembled evaluation tree is printed only when debug logging is on.
			if(DLogUtil.isDebugOn()) {
				DLogUtil.info(log.toString());
			}
		}
		
		return matchSession;
	}

}
