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
        // Each regex becomes a capturing group "(\G(?:...))", and the groups are joined by "|" in
        // list order, so on an overlap the earlier regex wins. The non-capturing group keeps \G in
        // front of every alternative of the regex.
        this.regExes = regExes;
        groupNumToRegex = new LinkedHashMap<Integer, String>();
        int groupCount = 1;
        StringBuilder sb = new StringBuilder();
        for (String t : this.regExes) {
            if (sb.length() != 0) {
                sb.append("|");
            }

            sb.append("(\\G(?:");
            String regExp = shiftBackReferences(t, groupCount);
            sb.append(regExp);
            groupNumToRegex.put(groupCount, t);
            sb.append("))");
            groupCount += 1;
            // Skips past the regex's own groups so the next outer group number stays right. For
            // example, ["a(b)", "c"] puts "c" in group 3.
            groupCount += countInnerGroups(regExp);
        }

        pattern = Pattern.compile(sb.toString());
    }

    /**
     * Counts the regex's own capturing groups, as the regex engine numbers them.
     */
    private static int countInnerGroups(String regExp) {
        return Pattern.compile(regExp).matcher("").groupCount();
    }

    /**
     * Adds the number of the regex's outer group to each numbered backreference, so that "\1"
     * still refers to the regex's own first group in the joined pattern.
     */
    private static String shiftBackReferences(String regExp, int outerGroup) {
        Matcher m = Pattern.compile("\\\\(?:([1-9]\\d*)|.)").matcher(regExp);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String ref = m.group(1) == null ? m.group() : "\\" + (Integer.parseInt(m.group(1)) + outerGroup);
            m.appendReplacement(sb, Matcher.quoteReplacement(ref));
        }
        m.appendTail(sb);
        return sb.toString();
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
