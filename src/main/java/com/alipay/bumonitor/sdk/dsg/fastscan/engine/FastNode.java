/*
 * A node of a rule tree that can be walked by any FastNodeVisitor through accept.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.impl.TreeLog;

import java.io.Serializable;
import java.util.Map;

public interface FastNode extends Serializable {

	<R> R accept(FastEvent fastEvent, Map<String, Object> sessionContext, FastNodeVisitor<R> visitor, TreeLog log);

}
