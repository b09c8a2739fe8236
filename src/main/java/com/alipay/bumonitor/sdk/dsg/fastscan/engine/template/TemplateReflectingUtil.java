/*
 * Reads metadata from classes marked with Template: name, params, scope, and a kind chosen by
 * supertype. It also collects each bean property whose field carries TemplateConfig and whose
 * getter and setter are public. getTemplateMeta builds this once per class and keeps it in a
 * bounded Guava cache. Classes without the annotation are cached as a Null marker, so they are not
 * inspected again. The other public methods read through getTemplateMeta, and
 * getTemplateConfigNameAndValues invokes the cached getters on an instance to collect its current
 * config values.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine.template;

import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastCondition;
import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;
import com.alipay.bumonitor.sdk.impl.Null;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * 逻辑模板反射工具，主要实现对逻辑模板元数据的解析操作
 *
 */
public class TemplateReflectingUtil {
    
    /**
     * Holds a TemplateMeta or Null.NULL per class; beyond 1024 classes, entries may be evicted and
     * rebuilt on the next lookup.
     */
    private static Cache<Class<?>, Object> cfsCache = CacheBuilder.newBuilder().maximumSize(1024).build();
    
    public static boolean hasTemplateConfigField(Class<?> templateCls){
        TemplateMeta meta = getTemplateMeta(templateCls);
        // fieldsMeta is left unset when no field qualifies, so the null check also covers a
        // template with no configurable fields.
        return meta != null && meta.getFieldsMeta() != null && !meta.getFieldsMeta().isEmpty();
    }
    
    
    /**
     * 读取模板条件节点的所有可配置的参数值。
     * @param node 条件节点
     * @return 返回所有配置名称和当前配置值（可能为空）
     */
    public static Map<String,Object> getTemplateConfigNameAndValues(Object node){
        // null is returned both for a null node and for a node whose class has no configurable
        // fields.
        if (node == null) {
            return null;
        }
        TemplateMeta meta = getTemplateMeta(node.getClass());
        if (meta != null && meta.getFieldsMeta() != null && !meta.getFieldsMeta().isEmpty()) {
            Map<String,Object> ret = new HashMap<String,Object>();
            for(ConfigurableTemplateField f : meta.getFieldsMeta()){
                try {
                    // Keys are Java field names, not display names; a getter that throws is logged
                    // and its key left out, so the map can hold fewer entries than the field list.
                    ret.put(f.getFieldName(), f.getReader().invoke(node));
                } catch (Exception e) {
                	DLogUtil.forceError("Error when getting config value.",e);
                }
            }
            return ret;
        }
        return null;
    }
    
    
    public static TemplateMeta getTemplateMeta(final Class<?> tempCls) {
        Object v = null;
        try {
            // The loader runs only on a cache miss; a checked exception from it, such as an
            // IntrospectionException, arrives as ExecutionException and ends as null.
            v = cfsCache.get (tempCls, new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    TemplateMeta ret = resolveTempMeta(tempCls);
                    if (ret != null) {
                        List<ConfigurableTemplateField> fs = getTemplateClassField(tempCls);
                        if (!fs.isEmpty()) {
                            ret.setFieldsMeta(fs);
                        }
                    }
                    // A Guava cache cannot hold null values, so a class without the annotation is
                    // stored as the Null.NULL marker.
                    if(ret == null)
                        return Null.NULL;
                    return ret;
                }
            });
        } catch (ExecutionException e) {
        	DLogUtil.forceError("Error when introspecting congigurable template field for class: " + tempCls.getName(), e);
            return null;
        }
        if(Null.NULL.equals(v))
            return null;
        return (TemplateMeta) v;
    }
    
    
    /**
     * Goes through the JavaBeans properties found by the Introspector, inherited ones included. A
     * property counts only if it has a getter, a setter and a same-named field in the class or a
     * superclass, with both accessors public and the field annotated. The class property from
     * getClass has no setter, so it is skipped.
     */
    public static List<ConfigurableTemplateField> getTemplateClassField(Class<?> tempCls) throws Exception {
        List<ConfigurableTemplateField> fs = new ArrayList<ConfigurableTemplateField>();
        BeanInfo bi = Introspector.getBeanInfo(tempCls);
        for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
            
            Method rm = pd.getReadMethod();  
            Method wm = pd.getWriteMethod();
            Field f = findField(tempCls, pd.getName());
            if (rm != null && wm != null && f != null && isConfigurableTemplateField(rm, wm, f)) {
                
                //simple property, public only.
                rm.setAccessible(true);
                // setAccessible lets later reflective calls succeed even when the declaring class
                // itself is not public.
                wm.setAccessible(true);
                f.setAccessible(true);
                
                ConfigurableTemplateField meta = new ConfigurableTemplateField();
                // The field is known to carry TemplateConfig here, so every value below comes from
                // the annotation.
                TemplateConfigMeta fieldMeta = getTemplateConfigMeta(f);
                meta.setDesc(fieldMeta.getDesc());
                meta.setDisplayName(fieldMeta.getDisplayName());
                meta.setField(f);
                meta.setFieldName(f.getName());
                meta.setReader(rm);
                meta.setUiType(fieldMeta.getUiType());
                meta.setWriter(wm);
                meta.setOptions(fieldMeta.getOptions());
                meta.setRequired(fieldMeta.getRequried());
                fs.add(meta);
            }
        }
        return fs;
    }
    

    /**
     * Searches the class, then each superclass up to but not including Object, so a field in a
     * subclass hides one of the same name in its parent; a null name matches the first declared
     * field.
     */
    private static Field findField(Class<?> clazz, String name) {
        Class<?> searchType = clazz;
        while (Object.class != searchType && searchType != null) {
            Field[] fields = searchType.getDeclaredFields();
            for (Field field : fields) {
                if ((name == null || name.equals(field.getName()))) {
                    return field;
                }
            }
            searchType = searchType.getSuperclass();
        }
        return null;
    }

    
    
    /**
     * 解析并且获取模板元数据
     */
    private static TemplateMeta resolveTempMeta(Class<?> tempCls){
        // Without the Template annotation a class gets no metadata, even if it implements
        // FastCondition.
        if (!tempCls.isAnnotationPresent(Template.class)) {
            return null;
        }
        Set<TemplateType> templateTypes = new HashSet<TemplateType>();
        // A class that is both a FastCondition and a DesensPlan is typed only as condition, and
        // one that is neither gets an empty type set.
        if (FastCondition.class.isAssignableFrom(tempCls)) {
            templateTypes.add(TemplateType.condition);
        } else if (DesensPlan.class.isAssignableFrom(tempCls)) {
            templateTypes.add(TemplateType.desensplan);
        }
        
        TemplateMeta ret = new TemplateMeta();
        Template conf = tempCls.getAnnotation(Template.class);
        ret.setName(conf.name());
        ret.setParams(conf.params());
        ret.setScope(conf.scope());
        ret.setTemplateCls(tempCls);
        ret.setType(templateTypes);
        return ret;
    }
    
    private static TemplateConfigMeta getTemplateConfigMeta(Field f){
        TemplateConfig conf = f.getAnnotation(TemplateConfig.class);        
        TemplateConfigMeta ret = new TemplateConfigMeta();
        // Without the annotation the result keeps TemplateConfigMeta's own defaults.
        if (conf != null) {
            ret.setDesc(conf.desc());
            ret.setDisplayName(conf.name());
            ret.setUiType(conf.type());
            ret.setOptions(conf.options());
            ret.setRequried(conf.required());
        }
        
        return ret;
    }

    
    
    private static boolean isConfigurableTemplateField(Method rm, Method wm, Field f) {
        if (rm == null || wm == null || f == null) {
            return false;
        }
        // The field itself may be private; only its accessors must be public.
        if (Modifier.isPublic(rm.getModifiers()) && Modifier.isPublic(wm.getModifiers())
            && f.isAnnotationPresent(TemplateConfig.class)) {
            return true;
        }
        return false;
    }
}
