/*
 * Stand-in for the process engine's result type, which no registry serves.
 */
package com.alipay.fc.process.common.service.facade.result;

public class ResultWithData<T> {
    private T resultObj;

    public T getResultObj() {
        return resultObj;
    }

    public void setResultObj(T resultObj) {
        this.resultObj = resultObj;
    }
}
