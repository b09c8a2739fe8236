package com.alipay.bumonitor.sdk.liteapi;

import java.io.Serializable;
import java.util.List;

public final class LiteSwitch implements Serializable {
    /**
     * Keep this value fixed so that LiteSwitch objects serialized earlier can still be
     * deserialized.
     */
    private static final long serialVersionUID = -914621266838334075L;

    /**规则名*/
    private String       ruleIdentity;

    private String       switchName;

    /**是否启动*/
    private boolean      on                    = true;

    private List<LiteParam> params;

    public boolean isOn() {
        return on;
    }

    /**
     * Setter method for property <tt>ruleIdentity</tt>.
     * 
     * @param ruleIdentity value to be assigned to property ruleIdentity
     */
    public void setRuleIdentity(String ruleIdentity) {
        this.ruleIdentity = ruleIdentity;
    }

    /**
     * Setter method for property <tt>switchName</tt>.
     * 
     * @param switchName value to be assigned to property switchName
     */
    public void setSwitchName(String switchName) {
        this.switchName = switchName;
    }

    /**
     * Setter method for property <tt>params</tt>.
     * 
     * @param params value to be assigned to property params
     */
    public void setParams(List<LiteParam> params) {
        // The list is stored by reference, and getParams returns that same list.
        this.params = params;
    }

    /**
     * Setter method for property <tt>on</tt>.
     * 
     * @param on value to be assigned to property on
     */
    public void setOn(boolean on) {
        this.on = on;
    }

    /**
     * Getter method for property<tt>ruleIdentity</tt>.
     * 
     * @return property value of ruleIdentity
     */
    public String getRuleIdentity() {
        return ruleIdentity;
    }

    /**
     * Getter method for property<tt>switchName</tt>.
     * 
     * @return property value of switchName
     */
    public String getSwitchName() {
        return switchName;
    }

    /**
     * Getter method for property<tt>params</tt>.
     * 
     * @return property value of params
     */
    public List<LiteParam> getParams() {
        return params;
    }

}
