/*
 * Stand-in for the process engine's callback type, which no registry serves: only what
 * AbstractSmartProcessCallback uses. The engine calls onCall when a process reaches the node.
 */
package com.alipay.fc.process.common.service.facade.callback;

import com.alipay.fc.process.common.service.facade.result.ResultWithData;

public interface ProcessCallback {

    ResultWithData<CallbackInfo> onCall(ProcessInfo info);
}
