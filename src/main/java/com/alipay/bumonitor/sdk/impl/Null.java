package com.alipay.bumonitor.sdk.impl;

/**
 * Single-value marker, presumably for cases where a Java null cannot be used.
 */
public enum Null {
                  NULL
}
