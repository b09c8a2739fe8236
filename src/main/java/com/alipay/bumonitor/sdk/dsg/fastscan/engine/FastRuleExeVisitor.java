/*
 * Evaluates a rule tree against one event, using three-valued logic in which null means undecided.
 * Every node writes its outcome into its own TreeLog branch, so log must not be null. Or and and
 * nodes evaluate their children in list order and stop early once the outcome is fixed.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.impl.TreeLog;

import java.util.Iterator;
import java.util.Map;

/**
 * rule executor 规则执行引擎
 *
 */
public class FastRuleExeVisitor implements FastNodeVisitor<Boolean> {

	@Override
	public Boolean visitOr(FastOr node,FastEvent event,Map<String, Object> sessionContext, TreeLog log) {
		// ret stays null until a child gives a result, and null child results are skipped. For
		// example, results null, false, true give null, then false, then true. Once ret is true
		// the loop stops, so any later child is never run. With no children the result is null.
		Boolean ret = null;
		Iterator<FastNode> children = node.getChildren().iterator();
		while(children.hasNext()) {
			// 如果已经有true的，就结束
			if(ret != null && ret) {
				break;
			}
			FastNode child = children.next();
			Boolean r = child.accept(event,sessionContext,this, log.addChild(child.toString()));
			if(ret == null) {
				ret = r;
			} else if(r != null) {
				ret |= r;
			}
		}
		log.log(String.valueOf(ret));
		return ret;
	}

	@Override
	public Boolean visitAnd(FastAnd node,FastEvent event,Map<String, Object> sessionContext, TreeLog log) {
		// This is the mirror of visitOr: a false result stops the loop. For example, results true,
		// null, false give true, then true, then false. An empty child list gives null.
		Boolean ret = null;
		Iterator<FastNode> children = node.getChildren().iterator();
		while(children.hasNext()) {
			// 如果已经有false的，就结束
			if(ret != null && !ret) {
				break;
			}
			FastNode child = children.next();
			Boolean r = child.accept(event,sessionContext,this, log.addChild(child.toString()));
			if(ret == null) {
				ret = r;
			} else if(r != null) {
				ret &= r;
			}
		}
		log.log(String.valueOf(ret));
		return ret;
	}

	@Override
	public Boolean visitNot(FastNot node,FastEvent event,Map<String, Object> sessionContext, TreeLog log) {
		// A null child result stays null rather than being negated.
		Boolean ret = null;
		FastNode child = node.getChild();
		Boolean r = child.accept(event,sessionContext,this, log.addChild(child.toString()));
		if(r != null) {
			ret = !r;
		}
		log.log(String.valueOf(ret));
		return ret;
	}

	@Override
	public Boolean visitCondition(FastCondition node, FastEvent event, Map<String, Object> sessionContext,
			TreeLog log) {
		// An exception from execute is turned into false. The elapsed time is logged in the
		// finally block, so it is recorded on both paths.
		long time = System.currentTimeMillis();
		try {
			boolean ret = node.execute(event, sessionContext);
			log.log(ret);
			return ret;
		} catch (Exception e) {
			log.log(false).log("(Exception occured, 'false' returned.)");
			return false;
		} finally {
			log.log("(" + (System.currentTimeMillis() - time) + "ms)");
		}
	}

}
