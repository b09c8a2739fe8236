package com.alipay.bumonitor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alipay.bumonitor.risk.result.RiskScanResult;
import com.alipay.bumonitor.sdk.impl.SdkConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class BumonitorInvokeUtilTest {

    private static final String APP    = "demo_app";
    private static final String SECRET = "demo_secret_0001";

    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0, new File("stubs"));
        SdkConfig.SITE = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static Map<String, Object> event(Object... kvs) {
        Map<String, Object> e = new HashMap<String, Object>();
        for (int i = 0; i < kvs.length; i += 2) {
            e.put((String) kvs[i], kvs[i + 1]);
        }
        return e;
    }

    @Test
    public void riskScanReturnsTheRulesResult() throws Exception {
        RiskScanResult<Map<String, Object>> r = BumonitorInvokeUtil.riskScan(APP, SECRET, "login_check",
                event("user", "u1", "amount", 2000, "city", "杭州", "homeCity", "杭州"), 3000, 3000);
        assertEquals("SUCCESS", r.getResultCode());
        assertEquals("high", r.getData().get("level"));
        assertEquals("u1", r.getData().get("user"));

        assertEquals("ILLEGAL_SIGN", BumonitorInvokeUtil.riskScan(APP, "demo_secret_0002", "login_check",
                event("user", "u1"), 3000, 3000).getResultCode());
        assertEquals("NO_RULES_FOUND", BumonitorInvokeUtil.riskScan(APP, SECRET, "no_such_event",
                event("user", "u1"), 3000, 3000).getResultCode());
    }

    @Test
    public void badArgumentsGiveTheirCodeWithoutACall() throws Exception {
        String site = SdkConfig.SITE;
        SdkConfig.SITE = "http://127.0.0.1:1";
        try {
            Map<String, Object> e = event("user", "u1");
            assertEquals("ILLEGAL_PARAM", BumonitorInvokeUtil.riskScan(" ", SECRET, "login_check", e, 3000, 3000).getResultCode());
            assertEquals("ILLEGAL_PARAM", BumonitorInvokeUtil.riskScan(APP, "short", "login_check", e, 3000, 3000).getResultCode());
            assertEquals("ILLEGAL_PARAM", BumonitorInvokeUtil.riskScan(APP, SECRET, "", e, 3000, 3000).getResultCode());
            assertEquals("EVENT_VALIDATION_FAILED",
                    BumonitorInvokeUtil.riskScan(APP, SECRET, "login_check", event(), 3000, 3000).getResultCode());
        } finally {
            SdkConfig.SITE = site;
        }
    }

    @Test
    public void riskScanMultiKeepsTheInputOrder() throws Exception {
        List<Map<String, Object>> events = Arrays.asList(event("user", "a", "amount", 1), event(),
                event("user", "c", "amount", 5000));
        RiskScanResult<List<RiskScanResult<Map<String, Object>>>> r = BumonitorInvokeUtil.riskScanMulti(APP, SECRET,
                "login_check", events, null, 3000, 3000);
        List<String> got = new ArrayList<String>();
        for (RiskScanResult<Map<String, Object>> one : r.getData()) {
            got.add(one.getResultCode() + (one.isSuccess() ? ":" + one.getData().get("user") + one.getData().get("level") : ""));
        }
        assertEquals(Arrays.asList("SUCCESS:alow", "EVENT_VALIDATION_FAILED", "SUCCESS:chigh"), got);
    }

    public static class Order {
        private String id;
        private int    amount;
        private String status;
        private String note;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getAmount() {
            return amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }
    }

    private static Order intercept(String scene, String mode, final AtomicInteger calls) {
        return BumonitorInvokeUtil.smartInterception(APP, SECRET, scene, new SmartPointCut<Order>() {
            @Override
            public Order call(Map<String, Object> params) {
                calls.incrementAndGet();
                Order o = new Order();
                o.setId("o1");
                o.setAmount(5000);
                o.setStatus("new");
                return o;
            }
        }, event("mode", mode), 3000);
    }

    @Test
    public void smartInterceptionFollowsTheServersCommand() {
        AtomicInteger calls = new AtomicInteger();
        Order o = intercept("order_guard", "call", calls);
        assertEquals(Arrays.asList(1, "o1", "pass"), Arrays.<Object>asList(calls.get(), o.getId(), o.getStatus()));

        calls.set(0);
        o = intercept("order_guard", "noCall", calls);
        assertEquals(Arrays.asList(0, null, "blocked"), Arrays.<Object>asList(calls.get(), o.getId(), o.getStatus()));

        calls.set(0);
        o = intercept("order_guard", "callBack", calls);
        assertEquals(Arrays.asList(1, "review", "checked o1"), Arrays.<Object>asList(calls.get(), o.getStatus(), o.getNote()));

        // the server fails: the block runs once and its own result comes back
        calls.set(0);
        o = intercept("no_such_scene", "call", calls);
        assertEquals(Arrays.asList(1, "new"), Arrays.<Object>asList(calls.get(), o.getStatus()));
        calls.set(0);
        o = intercept("order_guard", "jump", calls);
        assertEquals(Arrays.asList(1, "new"), Arrays.<Object>asList(calls.get(), o.getStatus()));
    }

    @Test
    public void mapInterceptionReturnsTheServersValues() {
        Map<String, Object> r = BumonitorInvokeUtil.smartInterception(APP, SECRET, "antp_approval",
                event("_antp_node_name", "manualCheck"), 3000);
        assertEquals("antpSkip", r.get("_antp_cmd"));
        assertNull(BumonitorInvokeUtil.smartInterception(APP, SECRET, "no_such_scene", event("x", "y"), 3000));
    }
}
