/*
 * Tags spans for the Name data type with the FinanceEntityModelx3 named-entity model. Predicted
 * terms are kept when their nature string begins with the name of Nature.nr. Each kept term's
 * offset and offset plus length are mapped through the content's SharedBias to build a
 * TextContentPart. The parts are stored in the session context under the Name type key only when
 * at least one is found.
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

@Template(name = "姓名")
public class CnNameCond extends FastCondition {

    private static final long serialVersionUID = 6909017303765385522L;

    @Override
    public boolean execute(FastEvent event, Map<String, Object> sessionContext) {

        Content ctt = event.getContent();
        if (ctt != null && ctt instanceof TextContent) {
            String str = ((TextContent) ctt).getContent();

            // A new model instance handles each call, and the text reaches predict unchanged,
            // blank or not. No terms means false.
            NerModelService nerModelService = new FinanceEntityModelx3();
            List<Term> termList = nerModelService.predict(str);
            if (termList == null || termList.isEmpty()) {
                return false;
            }

            List<ContentPart> parts = new ArrayList<>();
            for (Term term : termList) {
                // startsWith keeps natures whose names begin with the nr name, not only an exact
                // match. All other terms are ignored.
                if (term.nature.startsWith(Nature.nr.toString())) {

                    SharedBias sb = ((TextContent) ctt).getSharedBias();
                    // For example, a term at offset 0 with length 2 gives the range 0 to 2, and
                    // both ends are mapped through SharedBias separately.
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
        return "chinaName";
    }

    @Override
    public DataType dataType() {
        return DataType.Name;
    }

}
