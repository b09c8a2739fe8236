/*
 * Keeps a class-wide registry of template classes, filled once when the class is initialized by
 * scanning two fixed packages, and keyed by fully qualified name. findClass answers from that
 * registry, and listAllTemplateClasses hands out a fresh copy of the registered classes in name
 * order.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine.template;

import com.alipay.bumonitor.sdk.dsg.util.ClassScanningUtil;
import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 加载逻辑模板
 *
 */
public class LogicTemplateClassLoader  extends ClassLoader{
    /**
     * TreeMap keeps entries sorted by class name, and a class found twice is stored only once.
     */
    private static final Map<String,Class<?>> javaTemplates = new TreeMap<String, Class<?>>();    
    static{
        loadStaticTemplatesInPakcage("com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond");
        loadStaticTemplatesInPakcage("com.alipay.bumonitor.sdk.dsg.desens.impl.dplan");
    }
    
    public LogicTemplateClassLoader(ClassLoader parent) {
        super(parent);
    }
    
    /**
     * A scan that throws IOException is logged, and that package contributes no templates.
     */
    private static void loadStaticTemplatesInPakcage(String pkg){
        //扫描静态模板
        try {
            Set<Class<?>> clses = ClassScanningUtil.find(pkg);
            for(Class<?> cls : clses)
                javaTemplates.put(cls.getName(), cls);                
            
        } catch (IOException e) {
            // Other packages still load after one scan fails.
            DLogUtil.forceError("Scanning templates of package " + pkg + " failed.", e);
        }
    }
    
    
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> ret = javaTemplates.get(name);
        // For a name not in the registry, ClassLoader's default findClass throws
        // ClassNotFoundException.
        if(ret == null)
            super.findClass(name);
        return ret;
    }

    public static Set<Class<?>> listAllTemplateClasses(){
        // LinkedHashSet keeps the map's name order, and callers can change the copy without
        // touching the registry.
        Set<Class<?>> ret = new LinkedHashSet<Class<?>>();
        ret.addAll(javaTemplates.values());
        return ret;
    }
}
