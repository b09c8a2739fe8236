package com.alipay.bumonitor.sdk.liteapi;

import java.io.Serializable;

/**
 * A parameter of a lite switch; carried with the switch and read by the server.
 */
public class LiteParam implements Serializable {

    /**
     * The fixed serialVersionUID keeps earlier serialized forms readable after the class changes.
     */
    private static final long serialVersionUID = 3265473512417958146L;
}
