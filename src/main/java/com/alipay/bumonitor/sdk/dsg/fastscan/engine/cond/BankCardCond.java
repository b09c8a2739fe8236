/*
 * Detects bank card numbers in text content. Each regex match from ScanCommonUtil.bankCardPat is
 * kept only if ScanCommonUtil.checkBankCardNo accepts it. Each kept match becomes a
 * TextContentPart whose bounds are mapped through the content's SharedBias. When at least one part
 * is found, the list is stored in the session context under the BankCardNo type key and the
 * condition reports true.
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

@Template(name = "银行卡号")
public class BankCardCond extends FastCondition {

    private static final long serialVersionUID = -1248719705111245321L;

    @Override
    public boolean execute(FastEvent event, Map<String, Object> sessionContext) {

        // The event itself must be non-null; only TextContent is scanned, and any other or missing
        // content returns false.
        Content c = event.getContent();
        if (c != null && c instanceof TextContent) {
            String str = ((TextContent) c).getContent();
            if (StringUtil.isBlank(str))
                return false;
            Matcher m = ScanCommonUtil.bankCardPat.matcher(str);
            List<ContentPart> parts = new ArrayList<>();
            // find() walks non-overlapping matches left to right, so two card numbers in one
            // string yield two parts in text order.
            while (m.find()) {
                String matched = m.group();
                if (ScanCommonUtil.checkBankCardNo(matched)) {
                    SharedBias sb = ((TextContent) c).getSharedBias();
                    parts.add(new TextContentPart(((TextContent) c),
                        sb.pointAt(m.start()), sb.pointAt(m.end())));
                }
            }
            if (parts.isEmpty()) {
                return false;
            } else {
                // This replaces any list already stored under the same type key in this session.
                sessionContext.put(this.dataType().getType(), parts);
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "creditCardNumber";
    }

    @Override
    public DataType dataType() {
        return DataType.BankCardNo;
    }
}
