/*
 * Sends SDK log messages to the shared SdkConfig logger. info, warn and both error methods write
 * only while the desensitization debug switch is on, whereas forceError writes whatever that
 * switch says. isDebugOn exposes the switch so callers can skip building messages.
 */
package com.alipay.bumonitor.sdk.dsg.util;

import com.alipay.bumonitor.sdk.impl.SdkConfig;

public abstract class DLogUtil {
    
    public static void info(String msg) {
        if (SdkConfig.DSG_DESENS_DEBUG_ON) {
            SdkConfig.LOGGER.info(msg);
        }
    }
    
    public static boolean isDebugOn() {
        return SdkConfig.DSG_DESENS_DEBUG_ON;
    }
    
    public static void error(String msg, Throwable t) {
        if (SdkConfig.DSG_DESENS_DEBUG_ON) {
            SdkConfig.LOGGER.error(msg, t);
        }
    }
    
    public static void error(String msg) {
        if (SdkConfig.DSG_DESENS_DEBUG_ON) {
            SdkConfig.LOGGER.error(msg);
        }
    }
    
    public static void warn(String msg) {
        if (SdkConfig.DSG_DESENS_DEBUG_ON) {
            SdkConfig.LOGGER.warn(msg);
        }
    }
    
    public static void forceError(String msg) {
        SdkConfig.LOGGER.error(msg);
    }
    
    public static void forceError(String msg, Throwable t) {
        SdkConfig.LOGGER.error(msg, t);
    }
}
