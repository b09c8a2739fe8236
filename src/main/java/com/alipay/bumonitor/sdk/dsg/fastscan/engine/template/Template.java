package com.alipay.bumonitor.sdk.dsg.fastscan.engine.template;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识一个普通类为模版类
 *
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Template {
	
	/**
	 * UI上用来展示，用于用户判断使用哪一种逻辑模版
	 */
	String name();
	
	/**
	 * 要使用本模版必须传入的参数(UI上用来在点击后需要让用户输入相关信息)<br/>
	 * 如果配置了{@link TemplateConfig}，那么该配置项会被忽略。<br/>
	 * 如果没有配置{@link TemplateConfig}，则使用TemplateParam配置(点选添加之后，则需要动态输入删选表达式)。
	 */
	String[] params() default {};
	
	/**
	 * 一个模版分类，默认：未分类
	 */
	String[] scope() default {};
	
}
