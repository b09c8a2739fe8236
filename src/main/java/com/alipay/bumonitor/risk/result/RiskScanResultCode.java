/*
 * Lists the outcomes a scan can report, each with a default message. RiskScanResult.getErrorMsg
 * falls back to that message when no custom one is set. BumonitorInvokeUtil maps the server's
 * resultCode string back to a constant with valueOf, so each constant name must match the server's
 * spelling exactly.
 */
package com.alipay.bumonitor.risk.result;

public enum RiskScanResultCode {

    /**
     * SUCCESS
     */
    SUCCESS("成功"),
    /**
     * illegal param
     */
    ILLEGAL_PARAM("参数不合法"),
    /**
     * eventType or entities
     */
    EVENT_VALIDATION_FAILED("事件验证失败"),
    /**
     * illegal eventType
     */
    INVALID_EVENT_CONFIG("事件配置信息不合法"),
    /**
     * riskSCore, riskResult
     */
    INVALID_RISK_CONFIG("风险配置信息不合法"),
    /**
     * 输入的事件类型目前处于下线状态
     */
    EVENT_OFFLINE("对应事件配置目前处于下线状态"),
    /**
     * 数据主键与已有的数据主键冲突
     */
    DATA_CONFLICT("数据主键冲突"),
    /**
     * 通用错误
     */
    ERROR("错误"),

    /**
     * 没有配置任何待匹配规则，请联系事件管理员进行配置
     */
    NO_RULES_FOUND("没有配置任何待匹配规则，请联系事件管理员进行配置"),

    /**
     * 指定直接执行后置脚本时未找到任何后置脚本
     */
    NO_SCRIPTS_FOUND_WHEN_DIRECT_EXE("指定直接执行后置脚本时未找到任何后置脚本"),

    /**
     * 签名错误
     */
    ILLEGAL_SIGN("签名错误"),

    /**
     * 非法时间戳
     */
    ILLEGAL_TIMESTAMP("无效的时间戳");

    private String errMsg;

    RiskScanResultCode(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
