package com.alipay.bumonitor.sdk.dsg.fastscan.engine.template;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用来标识一个字段可以在添加的时候由用户进行配置的模板配置项
 *
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TemplateConfig {
    
    /**
     * 显示的名字
     */
    String name();
    
    /**
     * 该项配置的描述。默认为空字符串
     */
    String desc() default "";
    
    /**
     * UI类型，<br/>
     * text表示普通文字输入框；<br/>
     * select单选，栏位类型为String<br/>
     * multiselect表示多选，栏位类型可为String[]或java.util.List<br/>
     * password表示密码框<br/>
     * textarea表示多行文本<br/>
     * 默认为文字输入框。
     * 
     */
    UIType type() default UIType.text;
    
    
    /**
     * 如果类型是单选或者多选，则需要配置该项。默认为空数组。<br/>
     */
    String[] options() default {};
    
    /**
     * 是否必填项，默认为必填
     */
    boolean required() default true;

}
