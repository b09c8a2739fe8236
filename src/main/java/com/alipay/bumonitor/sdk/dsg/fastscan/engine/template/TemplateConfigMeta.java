/*
 * Mutable bean with a plain getter and setter per setting. Nothing is validated or copied, so the
 * options array stays shared with whoever set it.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine.template;

/**
 * The settings of one TemplateConfig annotation.
 */
public class TemplateConfigMeta {
    private String   displayName;
    private String   desc;
    private UIType   uiType;
    private String[] options;
    /**
     * Spelled requried here and in its accessors, unlike setRequired on ConfigurableTemplateField,
     * so code moving the flag between the two uses both names.
     */
    private boolean  requried;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public UIType getUiType() {
        return uiType;
    }

    public void setUiType(UIType uiType) {
        this.uiType = uiType;
    }

    public String[] getOptions() {
        return options;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public boolean getRequried() {
        return requried;
    }

    public void setRequried(boolean requried) {
        this.requried = requried;
    }
}
