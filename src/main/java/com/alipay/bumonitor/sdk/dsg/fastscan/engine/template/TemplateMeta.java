/*
 * Mutable bean, assembled through setters, describing one template class. It holds the name,
 * parameter names, scope, the class itself, the TemplateType kinds it belongs to, and a
 * ConfigurableTemplateField per configurable field. Only scope, type and fieldsMeta can be read
 * back.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine.template;

import java.util.List;
import java.util.Set;

/**
 * What a template class declares: its name, parameters, scope, kinds and configurable fields.
 */
public class TemplateMeta {
    private String                          name;
    private String[]                        params;
    private String[]                        scope;
    private Class<?>                        templateCls;
    /**
     * A Set, so a template can belong to several kinds without repeats.
     */
    private Set<TemplateType>               type;
    /**
     * Kept as given; the list is shared with the caller, not copied.
     */
    private List<ConfigurableTemplateField> fieldsMeta;

    public void setName(String name) {
        this.name = name;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public String[] getScope() {
        return scope;
    }

    public void setScope(String[] scope) {
        this.scope = scope;
    }

    public void setTemplateCls(Class<?> templateCls) {
        this.templateCls = templateCls;
    }

    public Set<TemplateType> getType() {
        return type;
    }

    public void setType(Set<TemplateType> type) {
        this.type = type;
    }

    public List<ConfigurableTemplateField> getFieldsMeta() {
        return fieldsMeta;
    }

    public void setFieldsMeta(List<ConfigurableTemplateField> fieldsMeta) {
        this.fieldsMeta = fieldsMeta;
    }
}
