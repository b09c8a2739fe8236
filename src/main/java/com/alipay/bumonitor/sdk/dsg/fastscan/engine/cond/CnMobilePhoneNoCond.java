/*
 * Detects cell phone numbers in text content using only the regex ScanCommonUtil.cnCellPhonePat.
 * Every match becomes a TextContentPart with bounds mapped through the content's SharedBias. When
 * at least one match exists, the list is stored under the CellPhoneNo type key in the session
 * context.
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

@Template(name = "手机号")
public class CnMobilePhoneNoCond extends FastCondition {

    private static final long serialVersionUID = -7685708894170089515L;

    @Override
    public boolean execute(FastEvent event, Map<String, Object> sessionContext) {

        // A null event, null content, non-text content or a blank string each yield false before
        // any matching is done.
        if (event == null || event.getContent() == null)
            return false;
        Content ctt = event.getContent();
        if (ctt instanceof TextContent == false)
            return false;
        TextContent c = (TextContent) ctt;

        String str = c.getContent();
        if (StringUtil.isBlank(str))
            return false;
        List<ContentPart> parts = new ArrayList<>();
        Matcher m = ScanCommonUtil.cnCellPhonePat.matcher(str);
        // No second validation step follows, so every regex match is accepted as it stands.
        while (m.find()) {
            SharedBias sb = c.getSharedBias();
            parts.add(new TextContentPart(c, sb.pointAt(m.start()), sb.pointAt(m.end())));
        }
        if (parts.isEmpty()) {
            return false;
        } else {
            // With zero matches the session context is left unchanged and the result is false.
            sessionContext.put(this.dataType().getType(), parts);
            return true;
        }
    }

    @Override
    public String toString() {
        return "chinaCellPhoneNumber";
    }

    @Override
    public DataType dataType() {

        return DataType.CellPhoneNo;
    }
}
