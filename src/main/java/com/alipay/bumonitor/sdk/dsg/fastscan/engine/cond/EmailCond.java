/*
 * Finds email addresses in an event's text content and records where each occurs. execute scans
 * the string with the shared email pattern. Each match's start and end offsets pass through the
 * content's SharedBias to build a TextContentPart. The list is stored in sessionContext under the
 * EmailAddr type key. True is returned only when at least one address is found.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond;

import com.alipay.bumonitor.sdk.dsg.Content;
import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ScanCommonUtil;
import com.alipay.bumonitor.sdk.dsg.desens.impl.SharedBias;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastCondition;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastEvent;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;
import com.alipay.bumonitor.sdk.impl.StringUtil;
import com.google.re2j.Matcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 邮箱条件
 */
@Template(name = "邮箱")
public class EmailCond extends FastCondition {

    private static final long       serialVersionUID   = 4523848742633031698L;

    @Override
    public boolean execute(FastEvent event, Map<String, Object> sessionContext) {

        // A missing event, non-text content and a blank string all reject before any scanning.
        if (event == null || event.getContent() == null) {
            return false;
        }

        Content c = event.getContent();
        if (!(c instanceof TextContent)) {
            return false;
        }

        TextContent ctt = (TextContent) c;
        String cttStr = ctt.getContent();
        if (StringUtil.isBlank(cttStr)) {
            return false;
        }
        
        Matcher m = ScanCommonUtil.emailPat.matcher(cttStr);
        List<ContentPart> parts = new ArrayList<ContentPart>();
        while (m.find()) {
            SharedBias sb = ctt.getSharedBias();
            // Matcher offsets are mapped through the content's SharedBias before each part is
            // built, rather than stored as raw string indices.
            parts.add(new TextContentPart(ctt, sb.pointAt(m.start()), sb.pointAt(m.end())));
        }

        if (!parts.isEmpty()) {
            // sessionContext must be non-null whenever a match is found, and put replaces any
            // earlier list under the same key.
            sessionContext.put(dataType().getType(), parts);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "email";
    }

    @Override
    public DataType dataType() {
        return DataType.EmailAddr;
    }

}
