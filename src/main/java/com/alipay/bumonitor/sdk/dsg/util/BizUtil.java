/*
 * Helpers for business code. They choose a class loader that can see this SDK, compare two
 * condition nodes by their template config values, and convert values to strings while keeping
 * null.
 */
package com.alipay.bumonitor.sdk.dsg.util;

import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastCondition;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.TemplateReflectingUtil;

import java.util.Map;

/**
 * 业务代码工具类
 *
 */
public class BizUtil {
    /**
     * 获取当前的类加载器
     * @return ClassLoader
     */
    public static ClassLoader getCurrentClsLoader() {
        // The context loader is used only if it can load ClassScanningUtil; otherwise the loader
        // that defined that class is used instead.
        ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();
        if (ctxLoader != null) {
            try {
                ctxLoader.loadClass(ClassScanningUtil.class.getName());
                return ctxLoader;
            } catch (ClassNotFoundException e) {
                //ctxLoader not inited yet.
            }
        }
        return ClassScanningUtil.class.getClassLoader();
    }
    
    
    /**
     * 判断两个判断节点是否逻辑相等
     * @return true：相等；false：不相等；
     */
    public static boolean equalCondition(FastCondition left, FastCondition right) {
        if (left == null && right == null) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        if (left == right) {
            return true;
        }
        // Nodes of different classes are never equal, even when their config values match.
        if (!left.getClass().equals(right.getClass())) {
            return false;
        }
        Map<String,Object> leftConfigNameAndValue = TemplateReflectingUtil.getTemplateConfigNameAndValues(left);
        Map<String,Object> rightConfigNameAndValue = TemplateReflectingUtil.getTemplateConfigNameAndValues(right);
        // Both classes are the same here, so both maps being null means the class has no
        // configurable fields and any two instances compare equal.
        if (leftConfigNameAndValue == null && rightConfigNameAndValue == null) {
            return true;
        }
        if (leftConfigNameAndValue == null || rightConfigNameAndValue == null) {
            return false;
        }
        // Sizes can differ when a getter throws for one node only, because its key is then left
        // out.
        if (leftConfigNameAndValue.size() != rightConfigNameAndValue.size()) {
            return false;
        }
        // Both maps have the same size and come from the same class, so checking the left keys
        // covers both; a null on both sides counts as equal.
        for (String l : leftConfigNameAndValue.keySet()) {
            Object lv = leftConfigNameAndValue.get(l);
            Object rv = rightConfigNameAndValue.get(l);
            if ((lv == null && rv == null)) {
                continue;
            }
            if ((lv == null || rv == null)) {
                return false;
            }
            if (!lv.equals(rv)) {
                return false;
            }
        }
        return true;
    }
    
    
    public static String toStringVal(Object data) {
        // Unlike String.valueOf, null stays null instead of becoming the text "null".
        if(data == null)
            return null;
        return String.valueOf(data);
    }
    
    
}
