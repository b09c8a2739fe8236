/*
 * Masks a personal name in the text of a text part and returns the piece it hid. Tabs, line breaks
 * and full-width spaces become spaces and the text is trimmed. Any character in the 4E00 to 9FA5
 * range sends the text to the Chinese rule; otherwise it is split into words on single spaces.
 * Where it masks, the part gets one '*' in place of the hidden piece.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.dplan;

import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;
import com.alipay.bumonitor.sdk.impl.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 中文姓名脱敏，英文名脱敏.</br>
 * <li>中文姓名四个字以上遮盖前两个字，否则遮盖第一个字。
 * <li>回车、Tab和全角空格先替换为半角空格
 * <li>英文名有多个单词时遮盖第一个单词，只有一个单词时只保留首字母
 */
@Template(name = "姓名脱敏", scope = {"姓名"})
public class NameMasking implements DesensPlan{


    private boolean isChinese(char c) {
        return c >= 0x4E00 && c <= 0x9FA5;// 根据Unicode范围判断

    }

    private boolean isContainChinese(String str) {
    	if(StringUtil.isBlank(str)) {
    		return false;
    	}
        char[] ch = str.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            char c = ch[i];
            if (isChinese(c)) {
                return true;
            }
        }
        return false;
    }

	@Override
	public List<String> desens(ContentPart part) {
	    if(part == null || part.isBlank() || !(part instanceof TextContentPart)) {
	    	return Collections.emptyList();
	    }
	    TextContentPart tcp = (TextContentPart) part;
        String txt = tcp.getTxt();
        txt = txt.replaceAll("\t|\r|\n|　", " ");
        txt = txt.trim();
        List<String> desensedStrs = new ArrayList<String>();
        if(isContainChinese(txt)) {
            // Four or more characters hide two: "欧阳娜娜" becomes "*娜娜" and returns "欧阳". Fewer hide
            // one: "张三" becomes "*三" and returns "张".
            if (txt.length() >= 4) {
            	tcp.setTxt('*' + txt.substring(2));
            	desensedStrs.add(txt.substring(0, 2));
            } else {
            	tcp.setTxt('*' + txt.substring(1));
            	desensedStrs.add(txt.substring(0, 1));
            }
        } else {// 英文名
            // Splitting on one space keeps empty words between repeated spaces. " Tom   Hanks "
            // trims to the words Tom, "", "", Hanks, and rejoining them gives "*   Hanks" with Tom
            // returned.
            String[] enNames = txt.split(" ");
            if (enNames.length >= 2) {// 存在空格分隔符，遮盖第一个单词
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < enNames.length - 1; i++) {
                    sb.append(enNames[i]);
                    sb.append(' ');
                }
                sb.append(enNames[enNames.length - 1]);
                tcp.setTxt("* " + sb.toString());
                desensedStrs.add(enNames[0]);
            } else {
                // A single word keeps only its first letter, so "Tom" becomes "T*" and "om" is
                // returned. A one-letter word leaves the part as it was and returns an empty
                // string.
                if (enNames[0].length() > 1) {
                    tcp.setTxt(enNames[0].substring(0, 1) + '*');
                    desensedStrs.add(enNames[0].substring(1, enNames[0].length()));
                } else {
                    desensedStrs.add("");
                }
            }
        }
	    return desensedStrs;
	}
	
	public static void main(String[] args) {
		NameMasking nameMasking = new NameMasking();
		TextContent textContent = new TextContent(" Tom   Hanks ");
		ContentPart contentPart = textContent.wholeAsPart();
		nameMasking.desens(contentPart);
		System.out.println(contentPart.toString());
	}

}
