package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import static org.junit.Assert.assertEquals;

import com.alipay.bumonitor.sdk.dsg.ContentMeta;
import com.alipay.bumonitor.sdk.dsg.DataFrom;
import com.alipay.bumonitor.sdk.dsg.RecognizeService;
import com.alipay.bumonitor.sdk.dsg.RuleHitCount;
import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond.BankCardCond;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond.ChinaCarPlateNumCond;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond.ChinaPostCodeCondition;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond.CnIdCardCond;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond.CnMobilePhoneNoCond;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond.CnPhoneCond;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond.EmailCond;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond.IpCond;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond.MacCond;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond.RegExpCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Each regex condition, run through FastRuleService, keeps what its check accepts and drops the
 * rest.
 */
public class ConditionRulesTest {

    private static List<String> found(FastCondition cond, String text) {
        return found(cond, text, null);
    }

    private static List<String> found(FastCondition cond, String text, ContentMeta meta) {
        FastRule rule = new FastRule();
        rule.setRoot(cond);
        rule.setDataType(cond.dataType());
        TextContent c = new TextContent(text);
        MatchSession s = FastRuleService.match(new FastEvent(c, Collections.singletonList(c), meta),
                Collections.singleton(rule));
        List<String> ret = new ArrayList<String>();
        @SuppressWarnings("unchecked")
        List<ContentPart> parts = (List<ContentPart>) s.getSessionContext().get(cond.dataType().getType());
        if (parts != null) {
            for (ContentPart p : parts) {
                ret.add(p.toString());
            }
        }
        assertEquals(!ret.isEmpty(), s.getMatchedRules().contains(rule));
        return ret;
    }

    private static List<String> list(String... s) {
        List<String> ret = new ArrayList<String>();
        Collections.addAll(ret, s);
        return ret;
    }

    @Test
    public void conditionsKeepOnlyWhatTheirChecksAccept() {
        // checksum (x counts as X), then a wrong check digit, then a date that does not exist
        assertEquals(list("11010519491231002x"),
                found(new CnIdCardCond(), "号11010519491231002x, 110105194912310021, 110105194913310021"));
        assertEquals(list("4111111111111111"), found(new BankCardCond(), "卡4111111111111111和4111111111111112"));
        assertEquals(list("13800000001"), found(new CnMobilePhoneNoCond(), "手机13800000001或138000000012"));
        assertEquals(list("010-62345678"), found(new CnPhoneCond(), "电话010-62345678，010-12345678"));
        assertEquals(list("user1@mail.example"), found(new EmailCond(), "mail: user1@mail.example, a@b"));
        assertEquals(list("192.168.0.1", "fe80:0000:0000:0000:0145:cc52:ccb8:00c1"),
                found(new IpCond(), "192.168.0.1 256.1.1.1 fe80:0000:0000:0000:0145:cc52:ccb8:00c1"));
        assertEquals(list("00-1A-2B-3C-4D-5E"), found(new MacCond(), "00-1A-2B-3C-4D-5E 00:1A-2B:3C:4D:5E"));
        assertEquals(list("川AB0001", "京A·D12345", "沪A·0001领"),
                found(new ChinaCarPlateNumCond(), "川AB0001, 京A·D12345, 沪A·0001领, 川AB0001789, 川AB00I1"));
    }

    @Test
    public void postCodesAreListedOrInAListedAreaOfAPostCodeColumn() {
        ContentMeta zip = new ContentMeta(DataFrom.mysql, "p", "t", "zipcode");
        assertEquals(list("100010"), found(new ChinaPostCodeCondition(), "100010"));
        assertEquals(list(), found(new ChinaPostCodeCondition(), "100099"));
        assertEquals(list("100099"), found(new ChinaPostCodeCondition(), "100099", zip));
        assertEquals(list(), found(new ChinaPostCodeCondition(), "999999", zip));
        assertEquals(list(), found(new ChinaPostCodeCondition(), "邮编100010"));
    }

    @Test
    public void aRegexWithoutATypeOfItsOwnCountsForItsRule() {
        RegExpCondition re = new RegExpCondition();
        re.setRegExp("NO\\d{3}");
        FastRule rule = new FastRule();
        rule.setRoot(re);
        rule.setDataType(new DataType("编号"));
        Map<String, RuleHitCount> hits = RecognizeService.match(Collections.singleton(rule),
                Arrays.<Object>asList("NO123", "NO12"), null);
        assertEquals(1L, hits.get("编号").getHitCount().longValue());
    }
}
