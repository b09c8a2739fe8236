/*
 * Tags spans for the CnCompany data type using the FinanceEntityModelx3 named-entity model on text
 * content. Only predicted terms whose nature string starts with the name of Nature.ntc are kept.
 * Their offsets are converted through the content's SharedBias into TextContentPart spans. A
 * non-empty list goes into the session context under the CnCompany type key and makes the
 * condition true.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond;

import com.alipay.bumonitor.sdk.dsg.Content;
import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.SharedBias;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.Nature;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.NerModelService;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.Term;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.impl.FinanceEntityModelx3;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastCondition;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastEvent;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Template(name = "公司名")
public class CnCompanyCond extends FastCondition {

    private static final long serialVersionUID = 5576917712171186184L;

    @Override
    public boolean execute(FastEvent event, Map<String, Object> sessionContext) {

        Content ctt = event.getContent();

        if (ctt != null && ctt instanceof TextContent) {
            String str = ((TextContent) ctt).getContent();

            // The model is instantiated per call and given the raw text without a blank check. A
            // null or empty term list ends the scan with false.
            NerModelService nerModelService = new FinanceEntityModelx3();
            List<Term> companys = nerModelService.predict(str);
            if (companys == null || companys.isEmpty()) {
                return false;
            }

            List<ContentPart> parts = new ArrayList<>();
            for (Term term : companys) {
                // Because startsWith is used, any nature that extends the ntc name also counts.
                // Other terms from the same prediction are dropped.
                if (term.nature.startsWith(Nature.ntc.toString())) {

                    SharedBias sb = ((TextContent) ctt).getSharedBias();
                    // The end bound is computed as offset plus length. For example, offset 10 and
                    // length 6 give the range 10 to 16 before the bias mapping.
                    parts.add(new TextContentPart((TextContent) ctt, sb.pointAt(term.offset),
                        sb.pointAt(term.offset + term.length())));
                }
            }
            if (parts == null || parts.isEmpty()) {
                return false;
            } else {
                sessionContext.put(this.dataType().getType(), parts);
                return true;
            }
        } else {
            return false;

        }
    }

    @Override
    public String toString() {
        return "chinaCompanyName";
    }

    @Override
    public DataType dataType() {
        return DataType.CnCompany;
    }
}
