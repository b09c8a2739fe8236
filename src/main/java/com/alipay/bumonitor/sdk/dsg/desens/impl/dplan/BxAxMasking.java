/*
 * Masks a text part in place, keeping its first `before` and last `after` characters and putting
 * asterisks between them. The kept characters are cut from the text with all whitespace removed,
 * while the number of asterisks comes from the part's getLength() minus both counts. Negative
 * counts are reset to zero on the instance at the start of each call. The result is written back
 * through setTxt, and the returned list is always empty.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.dplan;

import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;

import java.util.Collections;
import java.util.List;

@Template(name = "前X后X")
public class BxAxMasking implements DesensPlan{
    private static final long serialVersionUID = -6731004814822464861L;
    /**
     * 需要保留前面的脱敏字段个数，默认前面不保留任何信息
     */
    private int before = 0;

    /**
     * 需要后面的保留字段个数，默认后面不保留任何信息
     */
    private int after = 0;

    public BxAxMasking(){}

    public BxAxMasking(int before, int after){
        this.before = before;
        this.after = after;
    }

    @Override
    public List<String> desens(ContentPart p){
        if(p == null || p.isBlank() || !(p instanceof TextContentPart)){
            return Collections.emptyList();
        }

        if(before < 0){
            before = 0;
        }

        if(after < 0){
            after = 0;
        }

        TextContentPart tcp = (TextContentPart) p;
        // Text no longer than the kept characters is left unchanged, since there would be nothing
        // to mask.
        if(tcp.getLength() <= before + after){
            return Collections.emptyList();
        }

        // 去除字符串中的空格进行脱敏
        String txt = tcp.getTxt();
        // For example, with before=2 and after=2, "ab cd ef" becomes "abcdef", so bStr is "ab" and
        // aStr is "ef". If getLength() reports 8, four stars go between them, giving "ab****ef".
        String txtNoBlank = txt.replaceAll("\\s", "");
        int length = txtNoBlank.length();
        if(length <= before + after){
            return Collections.emptyList();
        }

        String bStr = before == 0 ? "" : txtNoBlank.substring(0, before);
        String aStr = after == 0 ? "" : txtNoBlank.substring(length - after,length);
        tcp.setTxt(bStr + genMaskSeq(tcp.getLength() - before - after) + aStr);
        return Collections.emptyList();
    }

    // 生成脱敏序列
    private String genMaskSeq(int i){
        StringBuilder sb = new StringBuilder(i);
        for(int j=0; j<i; j++){
            sb.append('*');
        }
        return sb.toString();
    }

    public int getBefore() {
        return before;
    }

    public void setBefore(int before) {
        this.before = before;
    }

    public int getAfter() {
        return after;
    }

    public void setAfter(int after) {
        this.after = after;
    }
}
