/*
 * Stand-in for the process engine's ProcessInfo, which no registry serves: the node the process
 * stands on, as the engine fills it before it calls a ProcessCallback.
 */
package com.alipay.fc.process.common.service.facade.callback;

import com.alipay.fc.common.lang.event.ProcessDataModel;
import com.alipay.fc.process.common.service.facade.model.ProcessBasicMap;

public class ProcessInfo {
    private String                 processName;
    private String                 originalNodeName;
    private ProcessDataModel.PUID  puId;
    private String                 operate;
    private String                 operator;
    private String                 memo;
    private ProcessBasicMap        businessContext;

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getOriginalNodeName() {
        return originalNodeName;
    }

    public void setOriginalNodeName(String originalNodeName) {
        this.originalNodeName = originalNodeName;
    }

    public ProcessDataModel.PUID getPuId() {
        return puId;
    }

    public void setPuId(ProcessDataModel.PUID puId) {
        this.puId = puId;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public ProcessBasicMap getBusinessContext() {
        return businessContext;
    }

    public void setBusinessContext(ProcessBasicMap businessContext) {
        this.businessContext = businessContext;
    }
}
