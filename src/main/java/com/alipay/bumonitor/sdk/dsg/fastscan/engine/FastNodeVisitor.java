/*
 * Declares one callback per node kind. Each node's accept picks which callback runs. R is the
 * visitor's result type, for example Boolean when evaluating a rule or a set of classes when
 * collecting condition types.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.impl.TreeLog;

import java.util.Map;

public interface FastNodeVisitor<R> {

	R visitOr(FastOr node, FastEvent event, Map<String, Object> sessionContext, TreeLog log);

	R visitAnd(FastAnd and, FastEvent event, Map<String, Object> sessionContext, TreeLog log);

	R visitNot(FastNot not, FastEvent event, Map<String, Object> sessionContext, TreeLog log);

	R visitCondition(FastCondition condition, FastEvent event, Map<String, Object> sessionContext, TreeLog log);

}
