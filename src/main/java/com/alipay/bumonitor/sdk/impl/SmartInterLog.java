/*
 * Groups a smart-API call's scene code, context parameters, a message and the returned
 * RiskScanResult so they can be logged together for checking. The constructor sets the scene and
 * parameters, setters fill in the rest, and toString renders everything as one line.
 */
package com.alipay.bumonitor.sdk.impl;

import com.alibaba.fastjson.JSON;
import com.alipay.bumonitor.risk.result.RiskScanResult;

import java.util.Map;

/**
 * <p>
 * 记录智能API的接口数据及结果，便于核对
 * </p>
 */
public class SmartInterLog {
    private String                            sceneCode;
    private Map<String, Object> contextParams;
    private String                            message;
    private RiskScanResult<?>      smartServerRst;

    /**
     * The map reference is stored as given, and message and smartServerRst stay null until their
     * setters are called.
     */
    public SmartInterLog(String sceneCode, Map<String, Object> contextParams) {
        super();
        this.sceneCode = sceneCode;
        this.contextParams = contextParams;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }

    public void setContextParams(Map<String, Object> contextParams) {
        this.contextParams = contextParams;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public RiskScanResult<?> getSmartServerRst() {
        return smartServerRst;
    }

    public void setSmartServerRst(RiskScanResult<?> smartServerRst) {
        this.smartServerRst = smartServerRst;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A null message is appended as "null". For sceneCode "A" and message "ok", the output
        // starts "[A]ok Smart server result: ". Each JSON part is cut to at most 1024 characters.
        sb.append("[").append(sceneCode).append("]").append(message).append(" Smart server result: ").append(StringUtil.abbreviate(JSON.toJSONString(smartServerRst), 1024)).append(" Context params: ").append(StringUtil.abbreviate(JSON.toJSONString(contextParams), 1024));
        return sb.toString();
    }

}
