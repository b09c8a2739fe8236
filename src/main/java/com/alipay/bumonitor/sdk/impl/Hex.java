package com.alipay.bumonitor.sdk.impl;

/**
 * Lower-case hex encoding of digests and signatures, as commons-codec does it.
 */
public class Hex extends org.apache.commons.codec.binary.Hex {
}
