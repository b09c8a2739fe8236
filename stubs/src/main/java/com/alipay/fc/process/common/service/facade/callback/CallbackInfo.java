/*
 * Stand-in for the process engine's CallbackInfo, which no registry serves: what a callback hands
 * back to the engine.
 */
package com.alipay.fc.process.common.service.facade.callback;

import com.alipay.fc.process.common.service.facade.model.ProcessBasicMap;

public class CallbackInfo {
    private ProcessBasicMap businessContext;

    public ProcessBasicMap getBusinessContext() {
        return businessContext;
    }

    public void setBusinessContext(ProcessBasicMap businessContext) {
        this.businessContext = businessContext;
    }
}
