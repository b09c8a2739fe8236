/*
 * Builds random strings from the 94 printable ASCII characters 33 to 126, which excludes the
 * space, each drawn uniformly with one shared static Random.
 */
package com.alipay.bumonitor.sdk.impl;

import java.util.Random;

/**
 * 随机生成可打印的ASCII字符串
 *
 */
public abstract class RandomPrintableStringGenerator {
    private static final Random r = new Random();

    private static final char[] cs = new char[94];

    public static boolean isAsciiPrintableChar(char c) {
        return c >= 33 && c <= 126;
    }

    static {
        for (int i = 0; i < cs.length; i++) {
            cs[i] = (char) (i + 33);
        }
    }

    public static String randString(int length) {
        // Only lengths 1 to 128 are accepted; any other length throws.
        if (length < 1 || length > 128) {
            throw new IllegalArgumentException("Illegal random string length.");
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(cs[r.nextInt(cs.length)]);
        }
        return sb.toString();
    }

    public static void main(String... args) {
        System.out.println(randString(16));
    }

}
