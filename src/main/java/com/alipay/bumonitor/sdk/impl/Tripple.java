/*
 * Holds three values fixed by the constructor, nulls allowed. It has no equals or hashCode, so two
 * instances compare by identity.
 */
package com.alipay.bumonitor.sdk.impl;

/**
 * Three values kept together.
 */
public class Tripple<A, B, C> {
    private A first;
    private B second;
    private C third;

    public Tripple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }
}
