/*
 * Finds plate numbers in text content with a two-stage check. The RE2J pattern
 * ScanCommonUtil.carPlateNumPatPre proposes candidates, and cnCarPlateAfterCharCheck inspects each
 * one through the whole string and the matcher. cnCarPlateCheck then validates the matched text
 * itself. Accepted matches become TextContentPart spans mapped through the content's SharedBias
 * and are stored in the session context under the CnCarPlateNo type key.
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

@Template(name = "车牌号")
public class ChinaCarPlateNumCond extends FastCondition {

    private static final long serialVersionUID = 7946525790996143285L;

    @Override
    public boolean execute(FastEvent event, Map<String, Object> sessionContext) {

        // A null event or null content yields false rather than an exception.
        if (event == null || event.getContent() == null)
            return false;

        Content c = event.getContent();
        if (c instanceof TextContent == false)
            return false;

        TextContent ctt = (TextContent) c;

        String cttStr = ctt.getContent();
        if (StringUtil.isBlank(cttStr))
            return false;
        List<ContentPart> parts = new ArrayList<>();
        Matcher m = ScanCommonUtil.carPlateNumPatPre.matcher(cttStr);
        while (m.find()) {
            // The check is handed the live matcher, so it sees the current match; calling it after
            // the next find() would inspect a different candidate.
            if (ScanCommonUtil.cnCarPlateAfterCharCheck(cttStr, m)) {
                String matched = m.group();
                if (ScanCommonUtil.cnCarPlateCheck(matched)) {
                    SharedBias sb = ctt.getSharedBias();
                    parts.add(new TextContentPart(ctt,
                        sb.pointAt(m.start()), sb.pointAt(m.end())));
                }
            }

        }
        if (parts.isEmpty()) {
            return false;
        } else {
            // The list is stored only when it is non-empty, so a false result leaves the session
            // context unchanged.
            sessionContext.put(this.dataType().getType(), parts);
            return true;
        }
    }

    @Override
    public String toString() {
        return "chinaCarPlateNum";
    }

    @Override
    public DataType dataType() {
        return DataType.CnCarPlateNo;
    }

}
