package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

/**
 * Implemented by nodes that can hand back a node to run at the end of an edge.
 */
public interface EdgeEndRunnable {
	/**
	 * 作为调用者 best run/invoke on edge end
	 */
	FastNode toEdgeEnd();

}
