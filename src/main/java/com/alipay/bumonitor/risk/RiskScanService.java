package com.alipay.bumonitor.risk;

import com.alipay.bumonitor.risk.result.RiskScanResult;
import com.alipay.bumonitor.sdk.liteapi.LiteSwitch;

import java.util.List;

/**
 * Contract for applying risk scan rules to one event or a batch. Batch calls wrap a per-event
 * result list in an outer result, so one failed event can sit beside successful ones while the
 * outer result still reports the batch as a whole.
 */
public interface RiskScanService {

    /**
     * method to apply risk scan rules to a risk object(batch type)
     *
     * @param eventType the type of the risk object(corresponding to the event binded with scan result
     *                  webhook), the type of the risk object
     * @param events    the risk objects to scan
     * @return the results returned by applied scripts
     */
    <P, R> RiskScanResult<List<RiskScanResult<R>>> scan(String eventType, List<P> events);

    /**
     * method to apply risk scan rules to a risk object(batch type)
     *
     * @param eventType        the type of the risk object(corresponding to the event binded with scan result
     *                         webhook), the type of the risk object
     * @param events           the risk objects to scan
     * @param runtimeSwitches  the runtime switches
     * @return the results returned by applied scripts
     */
    <P, R> RiskScanResult<List<RiskScanResult<R>>> scan(String eventType, List<P> events, List<LiteSwitch> runtimeSwitches);

    /**
     * method to apply risk scan rules to a risk object(single type)
     *
     * @param eventType the type of the risk object(corresponding to the event binded with scan result
     *                  webhook), the type of the risk object
     * @param event    the risk objects to scan
     * @return the results returned by applied scripts
     */
    <P, R> RiskScanResult<R> scanSingle(String eventType, P event);

    /**
     * method to apply risk scan rules to a risk object(single type)
     *
     * @param eventType        the type of the risk object(corresponding to the event binded with scan result
     *                         webhook), the type of the risk object
     * @param event            the risk objects to scan
     * @param runtimeSwitches  the runtime switches
     * @return the results returned by applied scripts
     */
    <P, R> RiskScanResult<R> scanSingle(String eventType, P event, List<LiteSwitch> runtimeSwitches);
}
