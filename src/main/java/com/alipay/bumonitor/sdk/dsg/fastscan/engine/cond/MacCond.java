/*
 * Finds MAC addresses in an event's text content. Each match of the shared mac pattern becomes a
 * TextContentPart, with offsets mapped through the content's SharedBias. The list is stored in
 * sessionContext under the Mac type key, and true means at least one match.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * mac地址条件
 */
@Template(name = "mac地址")
public class MacCond extends FastCondition {

    private static final long serialVersionUID = -5766414542538374440L;

    @Override
    public boolean execute(FastEvent event, Map<String, Object> sessionContext) {
        if (event == null || event.getContent() == null) {
            return false;
        }

        Content c = event.getContent();
        if (!(c instanceof TextContent)) {
            return false;
        }

        TextContent ctt = (TextContent) c;
        String cttStr = ctt.getContent();
        // Only null is rejected here, whereas the email and IP conditions reject blank text. Empty
        // or whitespace-only text is therefore still scanned, and it yields parts only if the
        // pattern matches it.
        if (cttStr == null) {
            return false;
        }

        Matcher m = ScanCommonUtil.macPat.matcher(cttStr);

        List<ContentPart> parts = new ArrayList<ContentPart>();
        while (m.find()) {
            SharedBias sb = ctt.getSharedBias();
            parts.add(new TextContentPart(ctt, sb.pointAt(m.start()), sb.pointAt(m.end())));
        }
        if (!parts.isEmpty()) {
            // sessionContext must be non-null when a match exists, and put replaces any list
            // already stored under this key.
            sessionContext.put(dataType().getType(), parts);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "mac";
    }

    @Override
    public DataType dataType() {
        return DataType.Mac;
    }

}
