/*
 * Mutable bean, filled through setters, describing one user-configurable template field. It holds
 * the field's name, display name and description, the reflective Field with its reader and writer
 * methods, the UI type, the allowed options and the required flag. Only fieldName and reader can
 * be read back from this class.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine.template;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A template field that a user configures, with its accessors and its display settings.
 */
public class ConfigurableTemplateField {
    private String   fieldName;
    private String   displayName;
    private String   desc;
    /**
     * Reflection handles for one property; nothing here checks that the field, reader and writer
     * agree.
     */
    private Field    field;
    private Method   reader;
    private Method   writer;
    private UIType   uiType;
    private String[] options;
    private boolean  required;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public Method getReader() {
        return reader;
    }

    public void setReader(Method reader) {
        this.reader = reader;
    }

    public void setWriter(Method writer) {
        this.writer = writer;
    }

    public void setUiType(UIType uiType) {
        this.uiType = uiType;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
