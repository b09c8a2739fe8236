/*
 * Tags spans for the CnAddress data type by running the FinanceEntityModelx3 named-entity model
 * over text content. It keeps every predicted term whose nature begins with the name of Nature.ns.
 * Each kept term's offset and length are mapped through the content's SharedBias into a
 * TextContentPart. The list is stored in the session context under the CnAddress type key only
 * when it is non-empty.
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

@Template(name = "地址")
public class CnAddressCond extends FastCondition {

    private static final long serialVersionUID = 5755446858576230380L;

    @Override
    public boolean execute(FastEvent event, Map<String, Object> sessionContext) {

        Content ctt = event.getContent();

        if (ctt != null && ctt instanceof TextContent) {
            String str = ((TextContent) ctt).getContent();

            // A fresh model instance is built on every call and receives the text as-is, blank
            // text included. A null or empty prediction returns false at once.
            NerModelService nerModelService = new FinanceEntityModelx3();
            List<Term> words = nerModelService.predict(str);
            if (words == null || words.isEmpty()) {
                return false;
            }

            List<ContentPart> parts = new ArrayList<>();
            for (Term term : words) {
                // This is a prefix match on the nature string, so natures that start with the same
                // name are kept too. Terms with other natures are skipped, and if none are kept
                // the result is false.
                if (term.nature.startsWith(Nature.ns.toString())) {

                    SharedBias sb = ((TextContent) ctt).getSharedBias();
                    // The span end is the offset plus the term length. For example, a term at
                    // offset 3 with length 4 covers positions 3 up to 7 before the SharedBias
                    // mapping.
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
        return "chinaAddress";
    }

    @Override
    public DataType dataType() {
        return DataType.CnAddress;
    }
}
