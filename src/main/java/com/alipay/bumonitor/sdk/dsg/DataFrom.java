package com.alipay.bumonitor.sdk.dsg;

/**
 * 来源。目前支持odps、mysql两种
 */
public enum DataFrom {
    /**
     * 来源于odps
     */
    odps,

    /**
     * 来源于mysql
     */
    mysql
}
