/*
 * Forwards a process-engine callback to a remote smart-interception call and turns the command it
 * returns into a callback result. onCall builds a context map from the ProcessInfo, sends it with
 * this instance's keys, scene code and timeout, and reads a command string from the reply. Only
 * the skip command reaches subclass code, through onSmartSkipCurrentNode; the map that hook
 * returns becomes the business context of the CallbackInfo. Other known commands need no action
 * here, and an unknown or missing one is logged. Exceptions from the remote call or from the hook
 * are logged and do not leave onCall. The setters configure an instance before it is used.
 */
package com.alipay.bumonitor.sdk.antprocess;

import com.alibaba.fastjson.JSON;
import com.alipay.bumonitor.sdk.BumonitorInvokeUtil;
import com.alipay.bumonitor.sdk.impl.BumonitorSdkConstants;
import com.alipay.bumonitor.sdk.impl.SdkConfig;
import com.alipay.fc.common.lang.event.ProcessDataModel;
import com.alipay.fc.process.common.service.facade.callback.CallbackInfo;
import com.alipay.fc.process.common.service.facade.callback.ProcessCallback;
import com.alipay.fc.process.common.service.facade.callback.ProcessInfo;
import com.alipay.fc.process.common.service.facade.model.ProcessBasicMap;
import com.alipay.fc.process.common.service.facade.result.ResultWithData;

import java.util.HashMap;
import java.util.Map;

/**
 * 处理中间件回调并进行智能发牌
 */
public abstract class AbstractSmartProcessCallback implements ProcessCallback {
    /**
     * These defaults are copied from SdkConfig when the object is built, and setAppKey and
     * setSecretKey override them for this instance only.
     */
    private String appKey    = SdkConfig.DFT_APP_KEY;
    private String secretKey = SdkConfig.DFT_SECRET_KEY;
    /**
     * No default is set, so this stays null until setSceneCode is called.
     */
    private String sceneCode;
    /**
     * Passed unchanged as the timeout argument of smartInterception.
     */
    private int    timeout   = 3000;

    /**
     * Declared final so subclasses cannot change the dispatch and only supply
     * onSmartSkipCurrentNode. The returned object is never null; its result object is set only
     * when the skip hook returns a non-null map.
     */
    public final ResultWithData<CallbackInfo> onCall(ProcessInfo info) {
        ResultWithData<CallbackInfo> ret = new ResultWithData<CallbackInfo>();

        ProcessBasicMap bizRet = null;
        String cmd = null;
        Map<String, Object> rst = null;

        try {
            rst = BumonitorInvokeUtil.smartInterception(appKey, secretKey, sceneCode,
                    buildAntpSmartCtx(info), timeout);
            // A null reply or a non-String command throws here and is caught below, so it is
            // handled like a failed remote call.
            cmd = (String) rst.get(BumonitorSdkConstants.ANTP_SMT_INTER_CMD);
        } catch (Exception e) {
            SdkConfig.LOGGER.error(
                    "Error when invoking the smart strategy center(bumonitor), ignored...", e);
            // The result goes back with no CallbackInfo, so the callback adds nothing to the
            // process.
            return ret;
        }

        try {
            // These commands are recognised, but bizRet stays null, so they produce the same empty
            // result as NOOP.
            if (BumonitorSdkConstants.ANTP_SMT_INTER_CMD_ADD_SIGN.equals(cmd)
                    || BumonitorSdkConstants.ANTP_SMT_INTER_CMD_ASSIGN.equals(cmd)
                    || BumonitorSdkConstants.ANTP_SMT_INTER_CMD_CANCEL.equals(cmd)) {
            } else if (BumonitorSdkConstants.ANTP_SMT_INTER_CMD_SKIP.equals(cmd)) {
                // The whole reply map is passed on, so the subclass can read any extra fields the
                // smart call returned.
                bizRet = onSmartSkipCurrentNode(info.getProcessName(), info.getOriginalNodeName(),
                        info.getPuId(), info.getBusinessContext(), rst);
            } else if (BumonitorSdkConstants.ANTP_SMT_INTER_CMD_URGE.equals(cmd)
                    || BumonitorSdkConstants.ANTP_SMT_INTER_CMD_NOOP.equals(cmd)) {
            } else {
                // Also reached when the reply has no command key, because cmd is then null.
                SdkConfig.LOGGER.error(
                        "Error smart return result, no valid antprocess command found. Result: "
                                + JSON.toJSONString(rst));
            }
        } catch (Exception e) {
            // Covers exceptions thrown by the subclass hook: the hook's work is discarded and an
            // empty result is returned.
            SdkConfig.LOGGER.error("Error when invoking biz lifecycle listener method.", e);
            return ret;
        }

        // A null from the hook means the business context is left as it is.
        if (bizRet != null) {
            CallbackInfo i = new CallbackInfo();
            i.setBusinessContext(bizRet);
            ret.setResultObj(i);
        }

        return ret;
    }

    protected abstract ProcessBasicMap onSmartSkipCurrentNode(String processName,
                                                              String originalNodeName,
                                                              ProcessDataModel.PUID puId,
                                                              ProcessBasicMap businessContext,
                                                              Map<String, Object> result);

    /**
     * A null PuId makes the getGlobalUniqueId call throw; that exception is raised inside onCall's
     * first try and is logged as a failed remote call. The business context is sent as a JSON
     * string rather than as an object.
     */
    private Map<String, Object> buildAntpSmartCtx(ProcessInfo info) {
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put(BumonitorSdkConstants.ANTP_SMT_INTER_PARAM_PROC_NAME, info.getProcessName());
        ret.put(BumonitorSdkConstants.ANTP_SMT_INTER_PARAM_NODE_NAME, info.getOriginalNodeName());
        ret.put(BumonitorSdkConstants.ANTP_SMT_INTER_PARAM_PUID, info.getPuId().getGlobalUniqueId());
        ret.put(BumonitorSdkConstants.ANTP_SMT_INTER_PARAM_LAST_OP, info.getOperate());
        ret.put(BumonitorSdkConstants.ANTP_SMT_INTER_PARAM_LAST_OPERATOR, info.getOperator());
        ret.put(BumonitorSdkConstants.ANTP_SMT_INTER_PARAM_LAST_MEMO, info.getMemo());
        ret.put(BumonitorSdkConstants.ANTP_SMT_INTER_PARAM_BIZ_CTX,
                JSON.toJSONString(info.getBusinessContext()));

        return ret;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
