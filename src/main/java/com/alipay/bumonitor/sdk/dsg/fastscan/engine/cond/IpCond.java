/*
 * Finds IP addresses in an event's text content. The shared regex proposes candidates, and
 * ScanCommonUtil.checkIp must accept each matched text before it is recorded. The start and end
 * offsets of each accepted match are mapped through the content's SharedBias into a
 * TextContentPart. The parts go into sessionContext under the Ip type key, and true is returned
 * only when one or more pass.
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

/**
 * ip地址
 */
@Template(name = "IP")
public class IpCond extends FastCondition {

    private static final long serialVersionUID = -2565648782122563239L;

    public IpCond() {
    }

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
        if (StringUtil.isBlank(cttStr)) {
            return false;
        }

        Matcher m = ScanCommonUtil.ipPat.matcher(cttStr);

        List<ContentPart> parts = new ArrayList<ContentPart>();
        while (m.find()) {
            // Regex hits rejected by checkIp are dropped silently. If every hit is rejected, the
            // method returns false even though the pattern matched.
            if (ScanCommonUtil.checkIp(m.group())) {
                SharedBias sb = ctt.getSharedBias();
                parts.add(new TextContentPart(ctt, sb.pointAt(m.start()), sb.pointAt(m.end())));
            }
        }
        if (!parts.isEmpty()) {
            // sessionContext must be non-null once any part is accepted, and an earlier list under
            // the same key is replaced.
            sessionContext.put(dataType().getType(), parts);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "ip";
    }

    @Override
    public DataType dataType() {
        return DataType.Ip;
    }

}
