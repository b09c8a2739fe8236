/*
 * Detects landline numbers in text content. Candidates come from the regex
 * ScanCommonUtil.cnPhonePatPre and are filtered by ScanCommonUtil.cnPhoneCheck on the matched
 * text. Accepted matches become TextContentPart spans mapped through the content's SharedBias and
 * are stored under the CnPhoneNo type key.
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

@Template(name = "座机号")
public class CnPhoneCond extends FastCondition {

    private static final long serialVersionUID = 2560622097151210910L;

    @Override
    public boolean execute(FastEvent event, Map<String, Object> sessionContext) {

        if (event == null || event.getContent() == null)
            return false;
        Content c = event.getContent();
        if (c instanceof TextContent == false)
            return false;
        TextContent ctt = (TextContent) c;
        String cttStr = ctt.getContent();

        // Only a null string is rejected here; a blank but non-null string still goes to the
        // matcher, and it returns false if nothing matches.
        if (cttStr == null)
            return false;
        Matcher m = ScanCommonUtil.cnPhonePatPre.matcher(cttStr);
        List<ContentPart> parts = new ArrayList<>();
        while (m.find()) {
            String matched = m.group();
            // Validation runs on the matched text alone, and rejected candidates do not stop the
            // loop.
            if (ScanCommonUtil.cnPhoneCheck(matched)) {
                SharedBias sb = ctt.getSharedBias();
                parts.add(new TextContentPart(ctt,
                    sb.pointAt(m.start()), sb.pointAt(m.end())));
            }

        }
        if (parts.isEmpty()) {
            return false;
        } else {
            // The list is stored only when it is non-empty, and it replaces any earlier entry
            // under this type key.
            sessionContext.put(this.dataType().getType(), parts);
            return true;
        }
    }

    @Override
    public String toString() {
        return "cnPhoneNo";
    }

    @Override
    public DataType dataType() {
        return DataType.CnPhoneNo;
    }

}
