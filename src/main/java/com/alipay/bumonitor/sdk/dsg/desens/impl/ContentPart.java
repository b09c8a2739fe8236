/*
 * Content piece that can tell whether it overlaps another piece.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl;

import com.alipay.bumonitor.sdk.dsg.Content;

public interface ContentPart extends Content {
	public boolean isOverlapping(ContentPart that);
}
