/*
 * Recognises post codes by looking them up in a set loaded once from the classpath resource
 * postCodes.txt. The content qualifies only if the whole string is six digits and either appears
 * in the set, or its first four digits followed by "00" appear in the set and the column name
 * passes colNameMatch. A match becomes a TextContentPart mapped through the content's SharedBias
 * and is stored under the CnPostCode type key.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond;

import com.alipay.bumonitor.sdk.dsg.Content;
import com.alipay.bumonitor.sdk.dsg.ContentMeta;
import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.SharedBias;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastCondition;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastEvent;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;
import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;
import com.alipay.bumonitor.sdk.impl.StringUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@Template(name = "邮政编码")
public class ChinaPostCodeCondition extends FastCondition {

    private static final long serialVersionUID = -8683327417290227166L;

    /**
     * The pattern is anchored at both ends, so find() succeeds at most once, and only when the
     * entire content is six digits. Digits inside longer text are never found.
     */
    private static final Pattern sixNumPattern = Pattern.compile("^\\d{6}$");

    private static final Set<String> postCodes = new HashSet<>();
    static {
        // Each non-blank line is trimmed before it is added, so surrounding spaces in the file do
        // not affect lookups. If the resource cannot be opened or read, the error is logged and
        // the set keeps whatever was read so far. An empty set makes execute return false for
        // every input.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
            ChinaPostCodeCondition.class.getResourceAsStream("postCodes.txt")))) {
            String line = br.readLine();
            while (line != null) {
                if (StringUtils.isNotBlank(line))
                    postCodes.add(line.trim());
                line = br.readLine();
            }
            DLogUtil.info("PostCodes load complete, total codes count: " + postCodes.size()
                          + ".");
        } catch (Exception e) {
            DLogUtil.forceError("Error when loading post codes.", e);
        }
    }

    @Override
    public boolean execute(FastEvent event, Map<String, Object> sessionContext) {
        Content c = event.getContent();
        ContentMeta meta = event.getMeta();
        if (c != null && c instanceof TextContent) {
            String str = ((TextContent) c).getContent();
            if (StringUtil.isBlank(str))
                return false;
            if (StringUtils.isBlank(str))
                return false;
            Matcher m = sixNumPattern.matcher(str);
            List<ContentPart> parts = new ArrayList<>();
            while (m.find()) {
                String matched = m.group();
                // The exact lookup comes first; a code found here is accepted whatever the column
                // metadata says.
                if (postCodes.contains(matched)) {
                    SharedBias sb = ((TextContent) c).getSharedBias();
                    parts.add(new TextContentPart(((TextContent) c),
                        sb.pointAt(m.start()), sb.pointAt(m.end())));
                }
                // the area prefix (code ending in "00") is known and the column name hints at a post code
                boolean rst = !postCodes.contains(matched) && postCodes
                    .contains(matched.substring(0, matched.length() - 2) + "00")
                              && colNameMatch(meta);
                // A code already added by the exact lookup above is not added again.
                if (rst) {
                    // Fallback trace: content "123456" that is not in the set gives substring(0,
                    // 4) "1234" plus "00", which is "123400". If "123400" is present and the
                    // column name qualifies, all six digits become a part.
                    SharedBias sb = ((TextContent) c).getSharedBias();
                    parts.add(new TextContentPart(((TextContent) c),
                        sb.pointAt(m.start()), sb.pointAt(m.end())));
                }
            }
            if (parts.isEmpty()) {
                return false;
            } else {
                sessionContext.put(this.dataType().getType(), parts);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * A heuristic on the column name's characters: it is true when the name contains a lowercase
     * 'c' and also a lowercase 'p' or 'z', anywhere and in any order. For example "zip_code" and
     * "postcode" pass, while "Code" fails because the test is case-sensitive. A null meta or a
     * blank column name returns false.
     */
    private boolean colNameMatch(ContentMeta meta) {
        if (meta == null)
            return false;
        String colName = meta.getColumn();
        if (StringUtils.isBlank(colName)) {
            return false;
        }
        Set<Character> cs = new HashSet<>();
        for (char c : colName.toCharArray()) {
            cs.add(c);
        }
        return cs.contains('c') && (cs.contains('p') || cs.contains('z'));
    }

    @Override
    public String toString() {
        return "chinaPostCode";
    }

    @Override
    public DataType dataType() {
        return DataType.CnPostCode;
    }

}
