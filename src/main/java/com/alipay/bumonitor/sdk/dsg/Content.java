/*
 * Contract for scanned content that can be cloned, ordered against other content, and viewed whole
 * as a ContentPart.
 */
package com.alipay.bumonitor.sdk.dsg;

import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;

public interface Content extends Cloneable, Comparable<Content> {
    Content                        clone();

    ContentPart                    wholeAsPart();

    public boolean isBlank();

    public String toString();
}
