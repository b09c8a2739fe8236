package com.alipay.bumonitor.risk.result;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Outcome of a scan. A success carries data, and a failure carries a code plus an optional custom
 * message. The payload type T is left to the caller and is not checked here.
 */
public class RiskScanResult<T> implements Serializable {

    private static final long serialVersionUID = 5081513780567314538L;

    /**
     * the result code
     */
    private RiskScanResultCode resultCode;

    /**
     * custom message
     */
    private String customErrMsg;

    /**
     * data returned
     */
    private T data;

    public RiskScanResult(RiskScanResultCode resultCode, String customErrMsg) {
        this.resultCode = resultCode;
        this.customErrMsg = customErrMsg;
    }

    public RiskScanResult(RiskScanResultCode resultCode) {
        this.resultCode = resultCode;
        this.customErrMsg = null;
    }

    /**
     * Only this constructor sets data and marks the result as successful. The other two always
     * leave data null.
     */
    public RiskScanResult(T rst) {
        this.resultCode = RiskScanResultCode.SUCCESS;
        this.data = rst;
    }

    /**
     * get the data included in the result
     */
    public T getData() {
        return data;
    }

    /**
     * check if the RiskScan operation is successful
     * @return  true if RiskScan operation succeeds, otherwise false
     */
    public boolean isSuccess() {
        return RiskScanResultCode.SUCCESS == resultCode;
    }

    /**
     * get the error message
     * @return  the custom error message or the default error message
     *          related with this result code, null if it's successful
     */
    public String getErrorMsg() {
        // A success never reports a message, even if a custom one was set later through
        // setCustomErrMsg.
        if(isSuccess()) {
            return null;
        } else {
            if(customErrMsg != null) {
                return customErrMsg;
            }
            return resultCode.getErrMsg();
        }
    }

    /**
     * Returns the enum name, not the enum itself. If resultCode was passed as null, this throws a
     * NullPointerException.
     */
    public String getResultCode() {
        return resultCode.name();
    }

    public void setResultCode(RiskScanResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public void setCustomErrMsg(String customErrMsg) {
        this.customErrMsg = customErrMsg;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
