package com.alipay.bumonitor.sdk.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 多正则匹配器，将多个正则表达式合并为一个，匹配时返回命中的正则表达式的序号及匹配文本
 *
 */
public class MultiRegexMathcer {

    private LinkedHashMap<Integer, String> groupNumToRegex;
    private Pattern                        pattern;
    private List<String>                   regExes;

    /**
     * 传入正则表达式列表，按列表顺序合并为一个正则表达式
     *
     * @param regExes 正则表达式列表
     */
    public MultiRegexMathcer(List<String> regExes) {
        // Each regex becomes a capturing group "(\G...)", and the groups are joined by "|" in list
        // order, so on an overlap the earlier regex wins.
        this.regExes = regExes;
        groupNumToRegex = new LinkedHashMap<Integer, String>();
        int groupCount = 1;
        StringBuilder sb = new StringBuilder();
        for (String t : this.regExes) {
            if (sb.length() != 0) {
                sb.append("|");
            }

            sb.append("(\\G");
            String regExp = t;
            sb.append(regExp);
            groupNumToRegex.put(groupCount, t);
            sb.append(")");
            groupCount += 1;
            // Skips past the regex's own groups so the next outer group number stays right. For
            // example, ["a(b)", "c"] puts "c" in group 3.
            groupCount += countInnerGroups(regExp);
        }

        pattern = Pattern.compile(sb.toString());
    }

    /**
     * Counts every '(' not directly after a backslash. Non-capturing groups such as "(?:" are
     * counted too, and so is "\\(", so such regexes throw the group numbering off.
     */
    private static int countInnerGroups(String regExp) {
        int ret = 0;
        for (int i = 0; i < regExp.length(); i++) {
            if ('(' == regExp.charAt(i)
                && (((i - 1 < 0 || '\\' != regExp.charAt(i - 1))) // 非转义的(
                )) {
                ret++;
            }
        }

        return ret;
    }

    public Pair<Integer, String> match(String text) {
        Matcher matcher = pattern.matcher(text);
        // Because of \G, find only matches starting at index 0 of text.
        if (matcher.find()) {
            int index = 0;
            for (Map.Entry<Integer, String> e : groupNumToRegex.entrySet()) {
                int gnum = e.getKey();
                if (gnum != -1) {
                    String txt = matcher.group(gnum);
                    if (txt != null) {
                        // Returns the zero-based position of the regex in the list, not the group
                        // number.
                        return new Pair<Integer, String>(index, txt);
                    }
                }

                index += 1;
            }

            throw new RuntimeException(
                "Impossible! Pattern matched but not grouped, check the implementation!"
                                       + " Regexes: " + regExes + ", matching text: " + text + ".");
        }

        // Returns null when no regex matches at the start of text.
        return null;
    }
}
