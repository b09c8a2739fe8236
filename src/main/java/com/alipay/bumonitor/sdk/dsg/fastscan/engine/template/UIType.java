package com.alipay.bumonitor.sdk.dsg.fastscan.engine.template;

/**
 * 模板配置项的UI类型
 *
 */
public enum UIType {
    /**
     * 文本
     */
    text,
    /**
     * 单选
     */
    select, 
    /**
     * 多选
     */
    multiselect, 
    
    /**
     * 大段文本
     */
    textarea,
    
    /**
     * 文本(密码框)
     */
    password;

}
