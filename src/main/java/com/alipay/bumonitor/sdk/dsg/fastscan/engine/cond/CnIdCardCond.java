/*
 * Detects identity card numbers in text content. Candidates come from the regex
 * ScanCommonUtil.cnIdPat and are kept only when ScanCommonUtil.cnIdCardNoCheck validates the
 * matched string. Each accepted match is turned into a TextContentPart with its start and end
 * mapped through the content's SharedBias. Any parts found are stored under the CnIdCardNo type
 * key in the session context.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

@Template(name = "身份证号")
public class CnIdCardCond extends FastCondition {

    private static final long serialVersionUID = -7243240286667228870L;

    @Override
    public boolean execute(FastEvent event, Map<String, Object> sessionContext) {
        Content ctt = event.getContent();
        // The event must be non-null; missing or non-text content returns false, and so does a
        // blank string.
        if (ctt != null && ctt instanceof TextContent) {
            String str = ((TextContent) ctt).getContent();
            if (StringUtil.isBlank(str))
                return false;

            Matcher m = ScanCommonUtil.cnIdPat.matcher(str);
            List<ContentPart> parts = new ArrayList<>();
            // Matches are visited in text order without overlap, and a candidate that fails
            // validation is skipped without stopping the scan.
            while (m.find()) {
                String matched = m.group();
                if (ScanCommonUtil.cnIdCardNoCheck(matched)) {
                    SharedBias sb = ((TextContent) ctt).getSharedBias();
                    parts.add(new TextContentPart(((TextContent) ctt),
                        sb.pointAt(m.start()), sb.pointAt(m.end())));
                }
            }
            if (parts.isEmpty()) {
                return false;
            } else {
                // This overwrites any earlier list stored under the same type key in this session.
                sessionContext.put(this.dataType().getType(), parts);
                return true;
            }

        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "chinaIdCardNumber";
    }

    @Override
    public DataType dataType() {
        return DataType.CnIdCardNo;
    }
}
