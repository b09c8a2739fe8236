/*
 * Checks that AbstractSmartProcessCallback.onCall hands the node data of a ProcessInfo to the
 * subclass hook onSmartSkipCurrentNode, and that it wraps the map the hook returns. A local HTTP
 * server is started once for the class, and SdkConfig.SITE points the SDK at it. The anonymous
 * subclass records every argument it receives in the skipped list, so the test can assert both
 * what reached the hook and what onCall returned. Amount 500 reaches the hook with the reason
 * "small amount". Amount 5000 never reaches it and gives a null result object.
 */
package com.alipay.bumonitor.sdk.antprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alipay.bumonitor.sdk.impl.SdkConfig;
import com.alipay.fc.common.lang.event.ProcessDataModel;
import com.alipay.fc.process.common.service.facade.callback.CallbackInfo;
import com.alipay.fc.process.common.service.facade.callback.ProcessInfo;
import com.alipay.fc.process.common.service.facade.model.ProcessBasicMap;
import com.alipay.fc.process.common.service.facade.result.ResultWithData;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class AbstractSmartProcessCallbackTest {

    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 is passed in, so the real port is read back from the server's address to build
        // the site URL.
        server = StandInServer.start(0, new File("stubs"));
        SdkConfig.SITE = "http://127.0.0.1:" + server.getAddress().getPort();
        // These SdkConfig fields are static and global to the JVM, and they are not reset after
        // the class; only the server is stopped.
        SdkConfig.DFT_APP_KEY = "demo_app";
        SdkConfig.DFT_SECRET_KEY = "demo_secret_0001";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * The hook fills this list in argument order: process name, original node name, global unique
     * id, the context's amount and the result's reason. JUnit makes a new instance for each test,
     * so each test gets its own list.
     */
    private final List<Object> skipped = new ArrayList<Object>();

    private final AbstractSmartProcessCallback callback = new AbstractSmartProcessCallback() {
        @Override
        protected ProcessBasicMap onSmartSkipCurrentNode(String processName, String originalNodeName,
                                                         ProcessDataModel.PUID puId, ProcessBasicMap businessContext,
                                                         Map<String, Object> result) {
            skipped.addAll(Arrays.asList(processName, originalNodeName, puId.getGlobalUniqueId(),
                    businessContext.get("amount"), result.get("reason")));
            // This map becomes the business context of the CallbackInfo that onCall returns, which
            // is what the skippedBy assertion reads.
            ProcessBasicMap ret = new ProcessBasicMap();
            ret.put("skippedBy", "risk");
            return ret;
        }
    };

    /**
     * Only the node and the amount vary between calls. The process name, the id p-1, the operate
     * and operator values and the scene code stay fixed, and the scene code is set on the shared
     * callback before each call.
     */
    private ResultWithData<CallbackInfo> onCall(String node, int amount) {
        ProcessDataModel.PUID puId = new ProcessDataModel.PUID();
        puId.setGlobalUniqueId("p-1");
        ProcessBasicMap ctx = new ProcessBasicMap();
        ctx.put("amount", amount);
        ProcessInfo info = new ProcessInfo();
        info.setProcessName("loan");
        info.setOriginalNodeName(node);
        info.setPuId(puId);
        info.setOperate("submit");
        info.setOperator("alice");
        info.setBusinessContext(ctx);
        callback.setSceneCode("antp_approval");
        return callback.onCall(info);
    }

    @Test
    public void skipReachesTheSubclassAndNoopGivesAnEmptyResult() {
        ResultWithData<CallbackInfo> r = onCall("manualCheck", 500);
        assertEquals(Arrays.<Object>asList("loan", "manualCheck", "p-1", 500, "small amount"), skipped);
        assertEquals("risk", r.getResultObj().getBusinessContext().get("skippedBy"));

        skipped.clear();
        // The list was cleared first, so its size of 0 proves the hook was not called for 5000,
        // not merely that nothing new was appended.
        assertNull(onCall("manualCheck", 5000).getResultObj());
        assertEquals(0, skipped.size());
    }
}
