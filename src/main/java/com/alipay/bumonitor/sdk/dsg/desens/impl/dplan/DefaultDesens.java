/*
 * Masks roughly the middle third of a text part. A trimmed text shorter than three characters gets
 * stars added in front until it reaches three. Longer text keeps its first ceil(len/3) and last
 * floor(len/3) characters and hands the same part to BxAxMasking to star the rest.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.dplan;

import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;

import java.util.Collections;
import java.util.List;

/**
 * 默认脱敏：遮盖中间约1/3的数据
 */
@Template(name = "默认脱敏")
public class DefaultDesens implements DesensPlan {

    private static final long serialVersionUID = 5558100229861782770L;

    @Override
    public List<String> desens(ContentPart p) {
        if (p == null || p.isBlank() || !(p instanceof TextContentPart)) {
            return Collections.emptyList();
        }
        TextContentPart tcp = (TextContentPart) p;
        String content = tcp.getTxt().trim();
        int before = 0;
        int end = 0;
        int len = content.length();
        // For example, trimmed "ab" gets one star in front, giving "*ab". The untrimmed text is
        // the one appended, so surrounding whitespace stays.
        if (len < 3) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 3 - len; i++) {
                sb.append("*");
            }
            sb.append(tcp.getTxt());
            tcp.setTxt(sb.toString());
        } else {
            // For len=7: before=3 and end=2, so the middle two characters are starred ("abc**fg").
            // For len=9: before=3 and end=3, leaving three stars.
            if(content.length() % 3 == 0) {
                before = content.length() / 3;
                end = content.length() / 3;
            }else {
                before = content.length() / 3 + 1;
                end = content.length() / 3;
            }
            // The original part, untrimmed, is passed here. BxAxMasking therefore applies these
            // counts to that part's own text and length.
            BxAxMasking masking = new BxAxMasking(before, end);
            masking.desens(p);
        }
        return Collections.emptyList();
    }

}
