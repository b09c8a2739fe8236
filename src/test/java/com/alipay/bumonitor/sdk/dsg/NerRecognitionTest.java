/*
 * Exercises recognition of Chinese names, addresses and company names, both in DesensitizeService
 * masking and in RecognizeService hit counts. The whole class is skipped unless the JVM runs on
 * 64-bit x86. Masking is compared with the static recognition switch off and on, and nerOff clears
 * the switch after each test. The SensType extractors are also run directly on TextContent to
 * check the parts they return.
 */
package com.alipay.bumonitor.sdk.dsg;

import static org.junit.Assert.assertEquals;

import com.alipay.bumonitor.sdk.dsg.desens.DesensitizeService;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.SensType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.impl.SdkConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Name recognition through FinanceEntityModelx3, which loads TensorFlow 1.15's native library.
 */
public class NerRecognitionTest {

    private static final String SENTENCE = "我叫赵明，住在青云省明月市示例区星河大道100号，示例公寓1栋1单元";

    @BeforeClass
    public static void x86Only() {
        String arch = System.getProperty("os.arch");
        String msg = "NerRecognitionTest skipped: TensorFlow 1.15's native library exists for x86_64 only, not " + arch;
        // Both spellings of the 64-bit x86 architecture name count as a match.
        boolean x86 = "amd64".equals(arch) || "x86_64".equals(arch);
        if (!x86) {
            System.out.println(msg);
        }
        // The message is printed first so the skip shows up in plain console output. A failed
        // assumption in @BeforeClass marks every test in the class as skipped rather than failed.
        Assume.assumeTrue(msg, x86);
    }

    @After
    public void nerOff() {
        // The switch is a static global, so turning it off after each test keeps recognition from
        // leaking into later tests.
        SdkConfig.DSG_NER_RECOGNIZE_ON = false;
    }

    @Test
    public void namesAddressesAndCompaniesAreMaskedAndCountedWithRecognitionOn() {
        // This runs before the switch is set in this test, and the sentence comes back unchanged.
        assertEquals(SENTENCE, DesensitizeService.desens(null, SENTENCE));

        SdkConfig.DSG_NER_RECOGNIZE_ON = true;
        assertEquals("我叫*明，住在青云省明月市示例区*星河大道100号，示例**1栋1单元", DesensitizeService.desens(null, SENTENCE));

        // Hits are summed over both values and keyed by type name: two names, one address and two
        // companies.
        Map<String, RuleHitCount> hits = RecognizeService.match("no_such_scene", Arrays.<Object>asList(SENTENCE, "王五与星河科技"), null);
        assertEquals(Arrays.asList(2L, 1L, 2L), Arrays.asList(hits.get("姓名").getHitCount().longValue(),
                hits.get("地址").getHitCount().longValue(), hits.get("公司名").getHitCount().longValue()));
    }

    @Test
    public void addressAndCompanyPartsFollowAnEarlierEdit() {
        TextContent t = new TextContent("王五在星河科技上班，住在青云省明月市示例区");
        List<ContentPart> places = SensType.CnAddress.extract(t);
        List<ContentPart> companies = SensType.CnCompany.extract(t);
        ((TextContentPart) SensType.CnName.extract(t).get(0)).setTxt("某某某某");
        assertEquals("[青云省, 明月市, 示例区] [星河科技]", places + " " + companies);
    }

    @Test
    public void cnNameExtractsTheNamesPart() {
        List<ContentPart> parts = SensType.CnName.extract(new TextContent("3,孙文涛,13800000001\n4,周建华,13800000002"));
        assertEquals("[孙文涛, 周建华]", parts.toString());
    }
}
