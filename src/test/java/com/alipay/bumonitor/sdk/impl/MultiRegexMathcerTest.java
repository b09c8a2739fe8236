package com.alipay.bumonitor.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class MultiRegexMathcerTest {

    private static String match(String text, String... regExes) {
        Pair<Integer, String> p = new MultiRegexMathcer(Arrays.asList(regExes)).match(text);
        return p == null ? null : p.getLeft() + ":" + p.getRight();
    }

    @Test
    public void eachRegexMatchesOnlyAtTheStartWithItsOwnGroups() {
        assertEquals("1:c", match("cd", "(?:a)b", "c"));
        assertEquals("1:c", match("cd", "[(]a", "c"));
        assertEquals("1:c", match("cd", "(?=x)y", "c"));
        assertNull(match("ay", "x|y", "z"));
    }
}
