/*
 * Turns one content part into a list of desensitized strings.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl;

import java.io.Serializable;
import java.util.List;

public interface DesensPlan extends Serializable {
	public List<String> desens(ContentPart cp);
}
