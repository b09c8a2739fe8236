/*
 * Tests RecognizeService.match, which counts for each data type how many values a scan rule hits,
 * keyed by the type's display name. The first test relies on whatever rules apply to an
 * unconfigured scene. The second installs a one-rule repository in LiteRepo for scene "meta", with
 * a rule that looks only at column metadata. That repository is cleared afterwards.
 */
package com.alipay.bumonitor.sdk.dsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.RuleEntry;
import com.alipay.bumonitor.sdk.dsg.desens.impl.dplan.DefaultDesens;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastRule;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond.DftMetaCond;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RecognizeServiceTest {

    @Test
    public void countsHitsPerDataType() {
        // Two values contain a phone number and one contains an email. The empty string, null and
        // the integer add nothing, and a type appears in the map only when it has a hit, hence a
        // size of 2.
        List<Object> values = Arrays.<Object>asList("13800000001", "x 13800000002", "user1@mail.example", "", null, 7);
        Map<String, RuleHitCount> hits = RecognizeService.match("no_such_scene", values, null);
        assertEquals(2, hits.size());
        assertEquals(BigInteger.valueOf(2), hits.get("手机号").getHitCount());
        assertEquals(BigInteger.ONE, hits.get("邮箱").getHitCount());
    }

    @Test
    public void metaOnlyRulesCountEveryValueOfAMatchingColumn() {
        FastRule rule = new FastRule();
        rule.setDataType(DataType.CellPhoneNo);
        // The rule's only condition is on metadata: the column name must contain "phone".
        rule.setRoot(new DftMetaCond(DftMetaCond.META_TYPE_NAME, DftMetaCond.COMPARE_TYPE_CONTAIN, "phone"));
        RuleEntry entry = new RuleEntry();
        entry.setScanRule(rule);
        entry.setDesensPlan(new DefaultDesens());
        Map<String, List<RuleEntry>> repo = new HashMap<String, List<RuleEntry>>();
        repo.put("meta", Collections.singletonList(entry));
        // LiteRepo holds the repository statically, so the finally block resets it to keep this
        // rule out of other tests.
        LiteRepo.setRuleRepo(repo);
        try {
            List<Object> values = Arrays.<Object>asList("a", "b", " ", "c");
            Map<String, RuleHitCount> hits = RecognizeService.match("meta", values,
                    new ContentMeta(DataFrom.mysql, "p", "t", "user_phone"));
            // There are four values but the count is 3, because the value that is only a space is
            // not counted even though the rule never looks at content.
            assertEquals(BigInteger.valueOf(3), hits.get("手机号").getHitCount());
            // The column name "name" does not contain "phone", so nothing is counted and the map
            // is empty.
            assertTrue(RecognizeService.match("meta", values, new ContentMeta(DataFrom.mysql, "p", "t", "name")).isEmpty());
        } finally {
            LiteRepo.setRuleRepo(null);
        }
    }
}
