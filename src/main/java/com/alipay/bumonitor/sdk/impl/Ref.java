package com.alipay.bumonitor.sdk.impl;

/**
 * A holder whose target a callee may replace, so the caller sees the new object.
 */
public class Ref<T> {
    private T target;

    /**
     * The target may be null. setTarget changes what every holder of this Ref sees.
     */
    public Ref(T target) {
        this.target = target;
    }

    public T getTarget() {
        return target;
    }

    public void setTarget(T target) {
        this.target = target;
    }
}
