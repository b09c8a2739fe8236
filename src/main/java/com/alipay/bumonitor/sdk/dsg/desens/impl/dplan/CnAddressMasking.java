/*
 * Masks place-name parts of an address. The text is split by NlpUtil.segment, and each token is
 * wrapped as a Term tagged Nature.ns with its character offset. PlaceRecognition.placeRecognition
 * then returns a list of terms. The text is rebuilt from those terms in order, and words whose
 * nature string falls in a fixed range are fully starred by a shared BxAxMasking.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.dplan;

import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.Nature;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.NlpUtil;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.PlaceRecognition;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.Term;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Template(name = "中文地址脱敏", scope = "地址")
public class CnAddressMasking implements DesensPlan {
    private static final long serialVersionUID = 6604274197271137507L;
    /**
     * Both keep counts are zero, so the whole word becomes stars, and the negative-count reset in
     * BxAxMasking never changes this shared instance.
     */
    private static final BxAxMasking masking = new BxAxMasking(0, 0);
    @Override
    public List<String> desens(ContentPart p) {
        if (p == null || p.isBlank() || !(p instanceof TextContentPart)) {
            return Collections.emptyList();
        }

        TextContentPart cttPart = (TextContentPart) p;
        String content = cttPart.getTxt();
        List<String> tokens = NlpUtil.segment(content);
        List<Term> termList = new ArrayList<Term>();
        int offset = 0;
        for (String token : tokens) {
            termList.add(new Term(token, Nature.ns, offset));
            // Each term's offset is the sum of the lengths of the tokens before it.
            offset += token.length();
        }
        List<Term> tmpList = PlaceRecognition.placeRecognition(termList);

        StringBuilder sb = new StringBuilder();
        for (Term term : tmpList) {
            // The comparison is on strings, not numbers. It accepts natures starting with "ns"
            // that sort after "ns3" and no later than "ns7", such as "ns4" to "ns7".
            if (term.nature.startsWith(Nature.ns.toString()) && term.nature.toString().compareTo("ns7") <= 0
                    && term.nature.toString().compareTo("ns3") > 0) {
                // 地址脱敏
                TextContent termContent = new TextContent(term.word);
                masking.desens(termContent.wholeAsPart());
                sb.append(termContent.getContent());
            } else {
                sb.append(term.word);
            }
        }

        // The output is exactly the concatenation of the returned term words, so any text that
        // placeRecognition drops or merges is reflected here.
        cttPart.setTxt(sb.toString());

        return Collections.emptyList();
    }

}
