/*
 * Maps a script-type name to its enum constant; GROOVY, matched by the name groovy, is the only
 * constant.
 */
package com.alipay.bumonitor.sdk.dsg.whitelist;

public enum ScriptTypeEnum {
    GROOVY("groovy");
    private String scriptName;

    private ScriptTypeEnum(String scriptName) {
        this.scriptName = scriptName;
    }

    /**
     * Exact, case-sensitive match; any other name, or null, yields null.
     */
    public static final ScriptTypeEnum valueOfByScriptName(String scriptName) {
        for (ScriptTypeEnum type : ScriptTypeEnum.values()) {
            if (type.scriptName.equals(scriptName)) {
                return type;
            }
        }
        return null;
    }
}
