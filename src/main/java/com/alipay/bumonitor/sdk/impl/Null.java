package com.alipay.bumonitor.sdk.impl;

/**
 * Single-value marker that caches store for "nothing found", since they cannot hold null.
 */
public enum Null {
                  NULL
}
