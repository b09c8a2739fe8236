/*
 * Shows that masking a TextContentPart writes into its TextContent. It also shows that parts built
 * on the same SharedBias points keep covering their own characters after another part changes
 * length, whether that part comes earlier or later in the text.
 */
package com.alipay.bumonitor.sdk.dsg;

import static org.junit.Assert.assertEquals;

import com.alipay.bumonitor.sdk.dsg.desens.impl.SharedBias;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.dplan.DefaultDesens;
import com.alipay.bumonitor.sdk.dsg.desens.impl.dplan.NameMasking;

import java.util.Arrays;

import org.junit.Test;

public class TextContentTest {

    @Test
    public void maskingWritesThroughAndLaterPartsFollow() {
        TextContent t = new TextContent("欧阳娜娜和a。");
        SharedBias sb = t.getSharedBias();
        // Points 0 to 4 cover the four-character name. Points 5 to 6 cover the "a" that follows
        // the joining character at 4.
        TextContentPart name = new TextContentPart(t, sb.pointAt(0), sb.pointAt(4));
        TextContentPart one = new TextContentPart(t, sb.pointAt(5), sb.pointAt(6));

        // shorter first: the part after it must still cover its own character
        assertEquals(Arrays.asList("欧阳"), new NameMasking().desens(name));
        // NameMasking turned the four-character name into three characters and returned the
        // removed surname, yet this part still reads "a", one character further left.
        assertEquals("a", one.getTxt());
        new DefaultDesens().desens(one);
        assertEquals("*娜娜和**a。", t.getContent());
        // DefaultDesens turns the one-character text into three characters, and the part now
        // covers all of them.
        assertEquals("**a", one.getTxt());

        // longer first, then the part before it
        TextContent u = new TextContent("a和欧阳娜娜");
        sb = u.getSharedBias();
        one = new TextContentPart(u, sb.pointAt(0), sb.pointAt(1));
        name = new TextContentPart(u, sb.pointAt(2), sb.pointAt(6));
        new DefaultDesens().desens(one);
        // Lengthening the first part by two moves this part's points from 2..6 to 4..8, so it
        // still reads the whole name.
        assertEquals("欧阳娜娜", name.getTxt());
        new NameMasking().desens(name);
        assertEquals("**a和*娜娜", u.getContent());
    }
}
