/*
 * Kinds of template, which resolveTempMeta picks from the supertype.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine.template;

public enum TemplateType {
    /**
     * 条件模版
     */
    condition,
    
    
    /**
     * 脱敏方案模版
     */
    desensplan
    
}
