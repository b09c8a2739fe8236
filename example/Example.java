/*
 * Runs four independent SDK calls from main, each printing what it gets back. It runs a risk scan
 * of a small event map, then a smart interception wrapped around a block that builds an Order. It
 * then drives a process-engine callback directly through onCall, and finally masks a text holding
 * a phone number, an email address and an ID number. The steps share no state, so any one can be
 * dropped without touching the rest.
 */
import com.alipay.bumonitor.risk.result.RiskScanResult;
import com.alipay.bumonitor.sdk.BumonitorInvokeUtil;
import com.alipay.bumonitor.sdk.SmartPointCut;
import com.alipay.bumonitor.sdk.antprocess.AbstractSmartProcessCallback;
import com.alipay.bumonitor.sdk.dsg.desens.DesensitizeService;
import com.alipay.fc.common.lang.event.ProcessDataModel;
import com.alipay.fc.process.common.service.facade.callback.CallbackInfo;
import com.alipay.fc.process.common.service.facade.callback.ProcessInfo;
import com.alipay.fc.process.common.service.facade.model.ProcessBasicMap;
import com.alipay.fc.process.common.service.facade.result.ResultWithData;

import java.util.HashMap;
import java.util.Map;

/**
 * Uses the SDK against the stand-in server: a risk scan, a smart interception, the process
 * engine's callback and masking a text. Settings come from asa-sdk.properties beside it.
 */
public class Example {

    /**
     * Plain bean built by the intercepted block. The Order that main prints is the one
     * smartInterception returns, and BumonitorInvokeUtilTest shows the server can change it, for
     * example its status.
     */
    public static class Order {
        private String id;
        private int    amount;
        private String status;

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
    }

    public static void main(String[] args) throws Exception {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("user", "u1");
        event.put("amount", 2000);
        // Takes a scene name and an event map, then two timeout arguments of 3000. The result is
        // printed as returned and not inspected.
        RiskScanResult<Object> scan = BumonitorInvokeUtil.riskScan("login_check", event, 3000, 3000);
        System.out.println("risk scan: " + scan);

        Map<String, Object> ctx = new HashMap<String, Object>();
        // The "mode" entry travels to the server with the scene. In BumonitorInvokeUtilTest the
        // same scene answers "callBack" by running the block and returning an order with status
        // "review".
        ctx.put("mode", "callBack");
        Order order = BumonitorInvokeUtil.smartInterception("order_guard", new SmartPointCut<Order>() {
            @Override
            public Order call(Map<String, Object> params) {
                Order o = new Order();
                o.setId("o1");
                o.setAmount(5000);
                o.setStatus("new");
                return o;
            }
        }, ctx, 3000);
        System.out.println("smart interception: order " + order.getId() + " is " + order.getStatus());

        AbstractSmartProcessCallback callback = new AbstractSmartProcessCallback() {
            @Override
            protected ProcessBasicMap onSmartSkipCurrentNode(String processName, String originalNodeName,
                                                             ProcessDataModel.PUID puId,
                                                             ProcessBasicMap businessContext,
                                                             Map<String, Object> result) {
                System.out.println("process callback: skipping " + originalNodeName + ", " + result.get("reason"));
                ProcessBasicMap ret = new ProcessBasicMap();
                // Copies the incoming context first, so its keys, such as amount, sit next to the
                // added "checked" flag instead of being lost.
                ret.putAll(businessContext);
                ret.put("checked", false);
                return ret;
            }
        };
        callback.setSceneCode("antp_approval");
        ProcessDataModel.PUID puId = new ProcessDataModel.PUID();
        puId.setGlobalUniqueId("loan-42");
        ProcessBasicMap bizCtx = new ProcessBasicMap();
        bizCtx.put("amount", 300);
        ProcessInfo info = new ProcessInfo();
        info.setProcessName("loan");
        info.setOriginalNodeName("manualCheck");
        info.setPuId(puId);
        info.setBusinessContext(bizCtx);
        ResultWithData<CallbackInfo> r = callback.onCall(info);
        System.out.println("process callback: business context " + r.getResultObj().getBusinessContext());

        System.out.println("masked: " + DesensitizeService.desens(null,
                "手机13800000001，邮箱user1@mail.example，身份证11010519491231002X"));
        // System.exit ends the JVM even while non-daemon threads are still alive.
        System.exit(0);
    }
}
