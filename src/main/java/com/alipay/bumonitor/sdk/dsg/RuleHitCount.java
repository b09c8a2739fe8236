/*
 * Mutable pair of a data type name and a BigInteger hit total, which RecognizeService builds up
 * one match at a time.
 */
package com.alipay.bumonitor.sdk.dsg;

import java.math.BigInteger;

public class RuleHitCount {
    private String     dataType;
    private BigInteger hitCount;

    /**
     * Leaves hitCount null, so incHitCount and addHitCount throw until setHitCount is called.
     */
    public RuleHitCount() {
    }

    public RuleHitCount(String dataType) {
        this.dataType = dataType;
        this.hitCount = BigInteger.ZERO;
    }

    public RuleHitCount(String dataType, BigInteger count) {
        this.dataType = dataType;
        this.hitCount = count;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public BigInteger getHitCount() {
        return hitCount;
    }

    public void setHitCount(BigInteger hitCount) {
        this.hitCount = hitCount;
    }

    /**
     * BigInteger is immutable, so each increment replaces the field with a new value.
     */
    public void incHitCount() {
        this.hitCount = this.hitCount.add(BigInteger.ONE);
    }

    public void addHitCount(BigInteger count) {
        this.hitCount = this.hitCount.add(count);
    }
}
