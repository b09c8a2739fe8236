/*
 * Counts, per data type, how often lite-repo rules match a batch of values. The scene-based match
 * loads the scene's rules, falls back to the default scene when there are none, and drops name,
 * company and address rules when NER recognition is off. It then hands the rule set to the
 * set-based match. That method drops null and blank-string values, wraps the rest as TextContent,
 * and either evaluates the batch once for meta-only rules or evaluates each value separately.
 * Counts are keyed by DataType.getType().
 */
package com.alipay.bumonitor.sdk.dsg;

import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.ConditionVisitor;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastCondition;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastEvent;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastRule;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastRuleService;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.MatchSession;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.MetaOnlyCondition;
import com.alipay.bumonitor.sdk.dsg.util.BizUtil;
import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;
import com.alipay.bumonitor.sdk.impl.SdkConfig;
import com.alipay.bumonitor.sdk.impl.StringUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecognizeService {
    public static Map<String, RuleHitCount> match(String sceneCode, List<Object> contents,
                                                      ContentMeta meta) {
        Map<FastRule, DesensPlan> ps = LiteRepo.fetchScanAndDesensPlans(sceneCode);

        // Null and empty both mean the scene has no rules of its own, and the default scene is
        // used instead.
        if (ps == null || ps.isEmpty()) {
            ps = LiteRepo.fetchDefaultScanAndDesensPlans();
            if (DLogUtil.isDebugOn()) {
                DLogUtil.info("No rule found for sceneCode: " + sceneCode
                        + ", use global default rules.");
            }
        }

        // With NER recognition off, rules for Name, CnCompany and CnAddress are removed. The map
        // is a new copy on each call, so the repo itself is not changed.
        if (!SdkConfig.DSG_NER_RECOGNIZE_ON) {
            Iterator<Map.Entry<FastRule, DesensPlan>> iter = ps.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<FastRule, DesensPlan> e = iter.next();
                DataType dataType = e.getKey().getDataType();
                if (dataType.equals(DataType.Name) || dataType.equals(DataType.CnCompany)
                        || dataType.equals(DataType.CnAddress)) {
                    iter.remove();
                }
            }
        }

        Set<FastRule> fastRules = ps.keySet();

        // keySet is a live view of the filtered map, so the removals above are reflected in the
        // rule set.
        return match(fastRules, contents, meta);
    }

    public static Map<String, RuleHitCount> match(Set<FastRule> fastRules,
                                                      List<Object> contents, ContentMeta meta) {
        // 1、过滤空值
        List<Object> nonBlankData = new ArrayList<Object>();
        if (contents != null && !contents.isEmpty()) {
            for (Object content : contents) {
                // Only String values are checked for blankness. Other objects are kept and
                // converted by BizUtil.toStringVal, so they may still become blank text.
                if (content == null || (content instanceof String && StringUtil.isBlank((String) content))) {
                    continue;
                }
                nonBlankData.add(content);
            }
        }

        // 2、转换为文本内容
        List<Content> nonBlankContent = toTextContents(nonBlankData);

        // 3、进行匹配验证
        Map<String, RuleHitCount> matchedDetail = new HashMap<String, RuleHitCount>();
        // When every condition is meta-only, a single event with no current value covers the whole
        // batch. Each matched rule adds the full non-blank count to its type; for example, 3
        // non-blank values and two matched rules of one type give that type 6.
        if (!hasNonMetaCond(fastRules)) {
            // （3.1）原始模式，只进行元特征匹配
            FastEvent event = new FastEvent(null, nonBlankContent, meta);
            MatchSession matchSession = FastRuleService.match(event, fastRules);
            List<FastRule> matchedRules = matchSession.getMatchedRules();
            for (FastRule rule: matchedRules) {
                RuleHitCount hitCount = matchedDetail.get(rule.getDataType().getType());
                if (hitCount == null) {
                    hitCount = new RuleHitCount(rule.getDataType().getType());
                    matchedDetail.put(rule.getDataType().getType(), hitCount);
                }
                // The count goes through its decimal string into a BigInteger.
                hitCount.addHitCount(new BigInteger(String.valueOf(nonBlankContent.size())));
            }

            return matchedDetail;
        }

        // （3.2）一般模式，需进行元特征及文本特征匹配
        for (Content data: nonBlankContent) {
            FastEvent event = new FastEvent(data, nonBlankContent, meta);
            MatchSession matchSession = FastRuleService.match(event, fastRules);
            List<FastRule> matchedRules = matchSession.getMatchedRules();
            if (matchedRules == null || matchedRules.isEmpty()) {
                continue;
            }

            for (FastRule rule : matchedRules) {
                RuleHitCount hitCount = matchedDetail.get(rule.getDataType().getType());
                if (hitCount == null) {
                    hitCount = new RuleHitCount(rule.getDataType().getType());
                    matchedDetail.put(rule.getDataType().getType(), hitCount);
                }
                hitCount.incHitCount();
            }
        }

        return matchedDetail;
    }

    /**
     * Returns an immutable empty list for no input; otherwise there is one TextContent per value,
     * in input order.
     */
    private static List<Content> toTextContents(List<Object> contents) {
        if (contents == null || contents.isEmpty()) {
            return Collections.emptyList();
        }

        List<Content> retList = new ArrayList<Content>();
        for (Object obj : contents) {
            retList.add(new TextContent(BizUtil.toStringVal(obj)));
        }
        return retList;
    }

    /**
     * True as soon as any condition class collected from the rules is not a MetaOnlyCondition. No
     * rules, or only rules without a root, give false and select the single batch evaluation.
     */
    private static boolean hasNonMetaCond(Set<FastRule> fastRules) {
        Set<Class<? extends FastCondition>> conditions = listAllCondition(fastRules);
        if (conditions != null && !conditions.isEmpty()) {
            for (Class<? extends FastCondition> condition : conditions) {
                if (!MetaOnlyCondition.class.isAssignableFrom(condition)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Each rule's condition tree is walked by a new ConditionVisitor, and the condition classes it
     * reports are merged into one set; rules with a null root add nothing.
     */
    public static Set<Class<? extends FastCondition>> listAllCondition(Set<FastRule> fastRules) {
        Set<Class<? extends FastCondition>> conditions = new HashSet<Class<? extends FastCondition>>();

        for (FastRule rule : fastRules) {
            if (rule.getRoot() == null) {
                continue;
            }

            ConditionVisitor visitor = new ConditionVisitor();

            Set<Class<? extends FastCondition>> ret = rule.getRoot().accept(null, null, visitor,
                    null);
            if (ret != null && !ret.isEmpty()) {
                conditions.addAll(ret);
            }
        }

        return conditions;
    }
}
