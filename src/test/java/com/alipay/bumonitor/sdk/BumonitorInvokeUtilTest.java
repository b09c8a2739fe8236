/*
 * Integration tests of BumonitorInvokeUtil against a local HTTP server that StandInServer starts
 * from the stubs directory. They cover risk scans, argument checks made before any network call,
 * multi-event scans, smart interception in each server mode, the map form of interception, and
 * answers that break the protocol. SdkConfig.SITE is a static read by the SDK calls, so every test
 * that repoints it restores it in finally. The answering helper swaps in a one-path server to
 * script an exact status, body and signature.
 */
package com.alipay.bumonitor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alipay.bumonitor.risk.result.RiskScanResult;
import com.alipay.bumonitor.sdk.impl.SdkConfig;
import com.alipay.bumonitor.sdk.impl.SigningWebUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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

    /**
     * App id and secret the stub server accepts; signing with a different secret gives
     * ILLEGAL_SIGN, as the first test shows.
     */
    private static final String APP    = "demo_app";
    private static final String SECRET = "demo_secret_0001";

    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS choose a free port; "stubs" is resolved against the working
        // directory.
        server = StandInServer.start(0, new File("stubs"));
        // Every later SDK call in this class reaches the server through this static, until a test
        // repoints it.
        SdkConfig.SITE = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Reads arguments as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException and
     * a non-String key throws ClassCastException; no arguments give an empty event.
     */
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
        // An event name the server has no rules for comes back as a result code, not an exception.
        assertEquals("NO_RULES_FOUND", BumonitorInvokeUtil.riskScan(APP, SECRET, "no_such_event",
                event("user", "u1"), 3000, 3000).getResultCode());
    }

    @Test
    public void badArgumentsGiveTheirCodeWithoutACall() throws Exception {
        String site = SdkConfig.SITE;
        // Nothing is expected to listen on port 1, so the codes asserted below can only come from
        // checks the SDK makes before contacting a server.
        SdkConfig.SITE = "http://127.0.0.1:1";
        try {
            Map<String, Object> e = event("user", "u1");
            // A blank app id, a secret shorter than SECRET and an empty event name each give
            // ILLEGAL_PARAM, while an empty event map gives EVENT_VALIDATION_FAILED.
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
        // The empty middle event fails validation on its own while the other two still succeed,
        // and results keep the input positions.
        List<Map<String, Object>> events = Arrays.asList(event("user", "a", "amount", 1), event(),
                event("user", "c", "amount", 5000));
        RiskScanResult<List<RiskScanResult<Map<String, Object>>>> r = BumonitorInvokeUtil.riskScanMulti(APP, SECRET,
                "login_check", events, null, 3000, 3000);
        List<String> got = new ArrayList<String>();
        for (RiskScanResult<Map<String, Object>> one : r.getData()) {
            // Code, then user and level when successful, so the first event becomes
            // "SUCCESS:alow".
            got.add(one.getResultCode() + (one.isSuccess() ? ":" + one.getData().get("user") + one.getData().get("level") : ""));
        }
        assertEquals(Arrays.asList("SUCCESS:alow", "EVENT_VALIDATION_FAILED", "SUCCESS:chigh"), got);
    }

    /**
     * Has a note field, unlike Example's Order, because the "callBack" mode answers with a note
     * set.
     */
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

    /**
     * The counter records how often the block runs, and the "mode" entry of the context picks the
     * server's command for the order_guard scene.
     */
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
        // "call": the block runs once, and the server keeps the id while setting status "pass".
        assertEquals(Arrays.asList(1, "o1", "pass"), Arrays.<Object>asList(calls.get(), o.getId(), o.getStatus()));

        calls.set(0);
        o = intercept("order_guard", "noCall", calls);
        // "noCall": the block never runs, and the server's order has no id and status "blocked".
        assertEquals(Arrays.asList(0, null, "blocked"), Arrays.<Object>asList(calls.get(), o.getId(), o.getStatus()));

        calls.set(0);
        o = intercept("order_guard", "callBack", calls);
        // "callBack": the block runs, and the server returns status "review" with a note built
        // from the block's id.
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
        // The map form takes no block and returns the server's values, while an unknown scene
        // gives null.
        Map<String, Object> r = BumonitorInvokeUtil.smartInterception(APP, SECRET, "antp_approval",
                event("_antp_node_name", "manualCheck"), 3000);
        assertEquals("antpSkip", r.get("_antp_cmd"));
        assertNull(BumonitorInvokeUtil.smartInterception(APP, SECRET, "no_such_scene", event("x", "y"), 3000));
    }

    /**
     * Points the SDK at a server of the test's own that answers every scan with the status and
     * body given, signed with SECRET when asked, and runs the check against it.
     */
    private static void answering(int status, String body, boolean signed, Runnable check) throws Exception {
        // Encoded once so the signature and the Content-Length cover the same bytes.
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path is served; the smart-interception tests below still read their scripted
        // body, so those calls reach this path too.
        fake.createContext("/riskScan.json", ex -> {
            try {
                if (signed) {
                    // Signs the status text and body with SECRET into the BumonitorSign header.
                    // The checked exception is wrapped because the handler may throw only
                    // IOException.
                    ex.getResponseHeaders().set("BumonitorSign", SigningWebUtil.responseSign(String.valueOf(status), b, SECRET));
                }
            } catch (BumonitorSdkException e) {
                throw new IOException(e);
            }
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        fake.start();
        String site = SdkConfig.SITE;
        SdkConfig.SITE = "http://127.0.0.1:" + fake.getAddress().getPort();
        try {
            check.run();
        } finally {
            // Restored and stopped even when the check fails, so later tests reach the shared
            // server again.
            SdkConfig.SITE = site;
            fake.stop(0);
        }
    }

    /**
     * Wraps the checked exception in an AssertionError so the call fits inside Runnable lambdas.
     */
    private static RiskScanResult<Object> scan() {
        try {
            return BumonitorInvokeUtil.riskScan(APP, SECRET, "login_check", event("user", "u1"), 3000, 3000);
        } catch (BumonitorSdkException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void answersOutsideTheProtocolAreNoSuccess() throws Exception {
        // an unsigned success on another status than 200
        answering(500, "{\"success\":true,\"data\":{\"level\":\"low\"}}", false,
                () -> assertEquals("ILLEGAL_SIGN", scan().getResultCode()));
        // an unknown result code, or no success field: the business block runs once
        for (String body : new String[] { "{\"success\":false,\"resultCode\":\"MOVED\"}", "{\"data\":{}}" }) {
            // Each body, an unknown result code and a missing success field, must leave the block
            // running exactly once and its own "new" status coming back.
            answering(200, body, true, () -> {
                AtomicInteger calls = new AtomicInteger();
                assertEquals("new", intercept("order_guard", "call", calls).getStatus());
                assertEquals(1, calls.get());
            });
        }
    }

    @Test
    public void smartResultsKeepLongNumbersExact() throws Exception {
        // 1234567890123456789 is odd and above 2^53, so no double holds it. The equality check
        // proves that the value was read as an exact long.
        answering(200, "{\"success\":true,\"data\":{\"_cmd\":\"call\",\"_smt_rst\":\"1234567890123456789\"}}", true,
                () -> assertEquals(Long.valueOf(1234567890123456789L),
                        BumonitorInvokeUtil.smartInterception(APP, SECRET, "order_guard", new SmartPointCut<Long>() {
                            @Override
                            public Long call(Map<String, Object> params) {
                                // Returns 1L so that an equal result can only have come from the
                                // server's _smt_rst value.
                                return 1L;
                            }
                        }, event("mode", "call"), 3000)));
    }
}
