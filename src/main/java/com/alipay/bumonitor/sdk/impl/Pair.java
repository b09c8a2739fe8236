package com.alipay.bumonitor.sdk.impl;

/**
 * Two values; equal to another pair when both parts are equal, so pairs can key maps. The
 * no-argument constructor and setters let JSON lists of pairs be parsed.
 */
public class Pair<L, R> {
    private L left;
    private R right;

    public Pair() {
    }

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    /**
     * Changing a part of a pair that keys a map leaves it under its old hash.
     */
    public void setLeft(L left) {
        this.left = left;
    }

    public R getRight() {
        return right;
    }

    public void setRight(R right) {
        this.right = right;
    }

    @Override
    public int hashCode() {
        // For example, lefts hashing to 97 and rights hashing to 98 give 31*97+98 = 3105. A null
        // part counts as 0.
        return 31 * (left == null ? 0 : left.hashCode()) + (right == null ? 0 : right.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        // The type arguments are erased, so a Pair<String,String> and a Pair<Object,Object> with
        // equal parts are equal.
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> that = (Pair<?, ?>) obj;
        return (left == null ? that.left == null : left.equals(that.left))
                && (right == null ? that.right == null : right.equals(that.right));
    }
}
