package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of matching one event: the rules that matched, and the parts each condition found,
 * kept under its data type's name.
 */
public class MatchSession {
	/**
	 * Both collections start empty and are never null. The getters return the live objects, so
	 * callers add to them directly.
	 */
	private List<FastRule> matchedRules = new ArrayList<FastRule>();

	private Map<String, Object> sessionContext = new HashMap<String, Object>();

	public List<FastRule> getMatchedRules() {
		return matchedRules;
	}

	public Map<String, Object> getSessionContext() {
		return sessionContext;
	}
}
