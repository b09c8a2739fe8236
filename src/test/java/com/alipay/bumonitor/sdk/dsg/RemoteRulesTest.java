/*
 * Covers the parts of desensitization that depend on the remote service. These are
 * DsgWebFacadeInvokeUtil calls and their result codes, a scene's own rules replacing the defaults
 * after a background refresh, whitelisting by context, a rule-fetch thread that must not keep a
 * JVM alive, and JSON parsing that only builds SDK classes from type names. A local HTTP server is
 * started once for the class. SdkConfig.DSG_SITE and the keys point at it, and the whitelist
 * switch is on.
 */
package com.alipay.bumonitor.sdk.dsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONException;
import com.alipay.bumonitor.risk.result.RiskScanResult;
import com.alipay.bumonitor.sdk.dsg.desens.DesensitizeService;
import com.alipay.bumonitor.sdk.dsg.desens.impl.RuleEntry;
import com.alipay.bumonitor.sdk.impl.SdkConfig;
import com.alipay.bumonitor.sdk.impl.TypeSafeSerializationUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class RemoteRulesTest {

    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0, new File("stubs"));
        // These static fields are global. Tests that change DSG_SITE or DSG_WHITE_LIST_ON restore
        // the value in a finally block.
        SdkConfig.DSG_SITE = "http://127.0.0.1:" + server.getAddress().getPort();
        SdkConfig.DFT_APP_KEY = "demo_app";
        SdkConfig.DFT_SECRET_KEY = "demo_secret_0001";
        SdkConfig.DSG_WHITE_LIST_ON = true;
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static Map<String, Object> params(String k, Object v) {
        return Collections.<String, Object>singletonMap(k, v);
    }

    @Test
    public void invokeReturnsTheAnswersData() throws Exception {
        // Null key and secret still give a valid answer, while a different secret below gives
        // ILLEGAL_SIGN. The data maps the scene code to a list whose entries come back as
        // RuleEntry objects.
        RiskScanResult<Map<String, List<?>>> r = DsgWebFacadeInvokeUtil.invoke(null, null, "lite_rule_auto_fetch",
                params("sceneCode", "mail_only"), 3000, 3000);
        assertEquals(RuleEntry.class, r.getData().get("mail_only").get(0).getClass());
        r = DsgWebFacadeInvokeUtil.invoke(null, null, "lite_rule_auto_fetch", params("sceneCode", "none"), 3000, 3000);
        assertTrue(r.getData().isEmpty());

        assertEquals("ILLEGAL_SIGN", DsgWebFacadeInvokeUtil.invoke(null, "demo_secret_0002", "lite_rule_auto_fetch",
                params("sceneCode", "mail_only"), 3000, 3000).getResultCode());
        // An unknown service name is answered with ILLEGAL_PARAM.
        assertEquals("ILLEGAL_PARAM",
                DsgWebFacadeInvokeUtil.invoke(null, null, "other", null, 3000, 3000).getResultCode());

        String site = SdkConfig.DSG_SITE;
        // The site points at port 1, yet a blank service name still gets ILLEGAL_PARAM, so that
        // check does not depend on reaching the server.
        SdkConfig.DSG_SITE = "http://127.0.0.1:1";
        try {
            assertEquals("ILLEGAL_PARAM", DsgWebFacadeInvokeUtil.invoke(null, null, " ", null, 3000, 3000).getResultCode());
        } finally {
            SdkConfig.DSG_SITE = site;
        }
    }

    @Test
    public void aSceneIsMaskedByItsOwnRulesAfterTheNextRefresh() throws Exception {
        String txt = "13800000001, demo.user@mail.example";
        // The first call still masks with the default rules. The scene's own rules show up only
        // after a later refresh has loaded them.
        assertEquals("1380****001, dem***@mail.example", DesensitizeService.desens("mail_only", txt));
        long end = System.currentTimeMillis() + 90000;
        String masked = txt;
        // Polls once a second for up to 90 seconds until the output has no asterisk. The
        // assignment inside the condition keeps the last output for the assertion and its failure
        // message.
        while (System.currentTimeMillis() < end && (masked = DesensitizeService.desens("mail_only", txt)).contains("*")) {
            Thread.sleep(1000);
        }
        // Under the scene's rules the phone number is left as is. The email becomes a hex local
        // part with a three-letter .com domain.
        assertTrue(masked, masked.matches("13800000001, [0-9a-f]+@[a-z]{3}\\.com"));
    }

    @Test
    public void whitelistedContextsGetTheTextUnmasked() {
        Map<String, Object> hr = new HashMap<String, Object>();
        hr.put("dept", "hr");
        String txt = "手机13800000001";
        // Scene hr_export with dept hr is whitelisted and returns the text unchanged. Another
        // dept, or another scene with the same context, is masked.
        assertEquals(txt, DesensitizeService.desensWithWhiteList("hr_export", txt, hr));
        assertEquals("手机1380****001", DesensitizeService.desensWithWhiteList("hr_export", txt,
                Collections.<String, Object>singletonMap("dept", "sales")));
        assertEquals("手机1380****001", DesensitizeService.desensWithWhiteList("other_scene", txt, hr));

        // With the switch off, the whitelist is ignored even for a matching scene and context.
        SdkConfig.DSG_WHITE_LIST_ON = false;
        try {
            assertEquals("手机1380****001", DesensitizeService.desensWithWhiteList("hr_export", txt, hr));
        } finally {
            SdkConfig.DSG_WHITE_LIST_ON = true;
        }
    }

    /**
     * Starts the rule fetch thread, then returns.
     */
    public static class StartFetcherAndReturn {
        /**
         * Runs in a child JVM. It starts the fetch against a site on port 1 and returns from main,
         * so that JVM can exit only if the fetch thread does not hold it open.
         */
        public static void main(String[] args) {
            SdkConfig.DSG_SITE = "http://127.0.0.1:1";
            LiteRepo.fetchDefaultScanAndDesensPlans();
        }
    }

    @Test
    public void theFetchThreadLetsAProgramEnd() throws Exception {
        // Launches the same java binary with the same class path. waitFor returns false if the
        // child is still running after 30 seconds, and destroyForcibly cleans up in either case.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), StartFetcherAndReturn.class.getName()).inheritIO().start();
        try {
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    public void onlyTheSdksClassesAreCreatedFromTypeNames() {
        // A @type naming an SDK class builds that class inside the map.
        Map<?, ?> m = TypeSafeSerializationUtil.toJavaObject(
                "{\"a\": {\"@type\": \"com.alipay.bumonitor.sdk.dsg.desens.impl.RuleEntry\"}}", Map.class);
        assertEquals(RuleEntry.class, m.get("a").getClass());
        try {
            // A JDK class named by @type is refused with a JSONException whose message names the
            // class.
            TypeSafeSerializationUtil.toJavaObject("{\"a\": {\"@type\": \"java.util.TreeMap\"}}", Map.class);
            fail("a class outside the SDK was accepted");
        } catch (JSONException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("java.util.TreeMap"));
        }
    }
}
