/*
 * Masks the local part of an email address by keeping at most its first three code points and
 * writing "***@" after them. Everything after the first '@' is copied as it is. The loop moves by
 * code point while cpIdx counts them, so surrogate pairs count as one character. The text is
 * written back and the returned list is always empty.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.dplan;

import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;

import java.util.Collections;
import java.util.List;

@Template(name = "邮箱脱敏", scope = "邮箱")
public class EmailMasking implements DesensPlan{
    private static final long serialVersionUID = -4603001410265678165L;

    @Override
    public List<String> desens(ContentPart p){
        if(p == null || p.isBlank() || !(p instanceof TextContentPart)){
            return Collections.emptyList();
        }
        TextContentPart cttPart = (TextContentPart) p;
        String orig = cttPart.getTxt();
        StringBuilder sb = new StringBuilder();
        boolean atPassed = false;
        int cpIdx = 0;
        for(int i=0; i<orig.length(); ) {
            // 按code point遍历，兼容代理对字符
            int cp = orig.codePointAt(i);
            char[] cs = Character.toChars(cp);
            String s = new String(cs);
            if(cpIdx < 3 && !atPassed) {
                if("@".equals(s)) {
                    // 前缀不足3个字符时遇到@
                    sb.append("***@");
                    atPassed = true;
                }else {
                    sb.append(s);
                }
            }else if(cpIdx == 3 && !atPassed) {
                if("@".equals(s)) {
                    // 前缀恰好3个字符时遇到@
                    sb.append("***@");
                    atPassed = true;
                }else {
                    // 前缀超过3个字符时，其余部分以***代替
                    sb.append("***@");
                }
            }
            else if(cpIdx > 3 && !atPassed) {
                if("@".equals(s)) {
                    // 跳过前缀剩余部分直到@
                    atPassed = true;
                }
            }
            else if(atPassed) {
                sb.append(s);
            }
            // Advances by the code point's UTF-16 length, either one or two chars.
            i += cs.length;
            cpIdx ++;
        }
        cttPart.setTxt(sb.toString());
        return Collections.emptyList();
    }
}
