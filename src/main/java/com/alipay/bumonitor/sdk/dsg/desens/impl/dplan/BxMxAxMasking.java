/*
 * Masks a text part in place by marking three zones of its trimmed text: a head of `before`
 * characters, a centred window of `mid` characters and a tail of `after` characters. Each zone is
 * masked only when its hide flag is set. The zones may overlap, and a position marked by any zone
 * becomes '*'. Each leading or trailing character at or below ' ' is replaced by one '*' at that
 * end. Negative counts are reset to zero on the instance, and desens always returns an empty list.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.dplan;

import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;

import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**前X中X后X 脱敏方案
 */
@Template(name = "前X中X后X")
public class BxMxAxMasking implements DesensPlan{
    private static final long serialVersionUID = -2456924261285748997L;
    /**
     * 前面的字段个数，默认为0
     */
    private int before = 0;
    
    /**
     * 前面的字段是否需要脱敏
     */
    private boolean hidBefore = false;

    /**
     * 中间的字段个数，默认为0
     */
    private int mid = 0;

    /**
     * 中间的字段是否需要脱敏
     */
    private boolean hidMid = true;
    
    /**
     * 后面的字段个数，默认为0
     */
    private int after = 0;

    /**
     * 后面的字段是否需要脱敏
     */
    private boolean hidAfter = false;

    public BxMxAxMasking(){}

    public BxMxAxMasking(int before, boolean hidBefore,int mid, boolean hidMid, int after, boolean hidAfter){
        this.before = before;
        this.hidBefore = hidBefore;
        this.mid = mid;
        this.hidMid = hidMid;
        this.after = after;
        this.hidAfter = hidAfter;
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
        if(mid < 0){
            mid = 0;
        }

        TextContentPart tcp = (TextContentPart) p;
        String txt = tcp.getTxt();
        // 判断字符串头部和尾部各有多少空白字符
        int bNonNum = getHeadNonBlankNum(txt);
        int aNonNum = getTailNonBlankNum(txt);
        
        StringBuilder sb = new StringBuilder();
        sb.append(genMaskSeq(bNonNum));
        
        
        // 标记需要掩码的位置
        
        String txtNoBlank = txt.trim();
        int txtNoBlankLen = txtNoBlank.length();
        BitSet bitSet = new BitSet(txtNoBlankLen);
        // Head positions past the trimmed length may be set when `before` is larger than the text,
        // but the build loop never reads them.
        for(int i=0;i<before;i++){
            if(hidBefore){
                bitSet.set(i);
            }
        }
        // The centre is c=(len-1)/2, and the window runs from c+1-ceil(mid/2) to
        // c+mid-ceil(mid/2). For len=5 and mid=3: c=2, ceil(1.5)=2, so positions 1..3 are marked
        // and "abcde" becomes "a***e". For len=4 and mid=2, positions 1..2 give "a**d". When mid=0
        // the start passes the end, so the loop does nothing.
        for(int i = Math.max(0, (txtNoBlankLen-1)/2+1 - ceil(mid/2d));i<=(txtNoBlankLen-1)/2+mid - ceil(mid/2d);i++){
            if(hidMid){
                bitSet.set(i);
            }
        }
        // The start is clamped to 0, so an `after` larger than the text marks the whole text.
        for(int i = Math.max(0, txtNoBlankLen-after);i<txtNoBlankLen;i++){
            if(hidAfter){
                bitSet.set(i);
            }
        }
        

        // 构建字符串
        for (int i = 0; i < txtNoBlank.length(); i++) {
            if (bitSet.get(i)) {
                sb.append('*');
            } else {
                sb.append(txtNoBlank.toCharArray()[i]);
            }
        }
        
        // Trailing whitespace is masked one-for-one, just as leading whitespace was before the
        // body.
        sb.append(genMaskSeq(aNonNum));
        tcp.setTxt(sb.toString());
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
    // 获取字符头部的空格数
    private int getHeadNonBlankNum(final String content){
        int len = content.length();
        int st = 0;
        char[] val = content.toCharArray();
        while ((st < len) && (val[st] <= ' ')) {
            st++;
        }

        return st;

    }

    // 获取字符串尾部的空格数
    private int getTailNonBlankNum(final String content){
        int len = content.length();

        char[] val = content.toCharArray();

        int st = 0;
        while ((st < len) && (val[len-1] <= ' ')) {
            len--;
            st++;
        }

        return st;
    }
    
    /**
     * Used with mid/2d, so an odd mid rounds up. For mid=3 this gives 2, which places the extra
     * masked character before the centre.
     */
    private int ceil(double d) {
        return (int)Math.ceil(d);
    }

    public int getBefore() {
        return before;
    }

    public void setBefore(int before) {
        this.before = before;
    }

    public boolean isHidBefore() {
        return hidBefore;
    }

    public void setHidBefore(boolean hidBefore) {
        this.hidBefore = hidBefore;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public boolean isHidMid() {
        return hidMid;
    }

    public void setHidMid(boolean hidMid) {
        this.hidMid = hidMid;
    }

    public int getAfter() {
        return after;
    }

    public void setAfter(int after) {
        this.after = after;
    }

    public boolean isHidAfter() {
        return hidAfter;
    }

    public void setHidAfter(boolean hidAfter) {
        this.hidAfter = hidAfter;
    }

    /**
     * These settings hide only the middle zone. By the trace above, "abcde" should print as
     * "a***e".
     */
    public static void main(String args[]){
        BxMxAxMasking bxMxAxMasking = new BxMxAxMasking(3,false,3,true,0,false);
        TextContent textContent = new TextContent("abcde");
        bxMxAxMasking.desens(textContent.wholeAsPart());
        System.out.println(textContent.getContent());
    }
}
