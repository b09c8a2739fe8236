package com.alipay.bumonitor.sdk.impl;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;

/**
 * Class helpers: commons-lang3's, plus reading the type arguments a class gives its direct
 * generic supertype.
 */
public class ClassUtil extends ClassUtils {

    /**
     * The type arguments with which cls directly extends or implements generic, each as a class:
     * a parameterized type gives its raw class and a type variable its first bound. Null when cls
     * does not name generic directly with arguments.
     */
    public static List<Class<?>> getDirectSuperClsActualGenericTypeArguments(Class<?> cls, Class<?> generic) {
        List<Type> supers = new ArrayList<Type>();
        // getGenericSuperclass is null for interfaces and Object. The instanceof test below skips
        // that null.
        supers.add(cls.getGenericSuperclass());
        for (Type t : cls.getGenericInterfaces()) {
            supers.add(t);
        }
        // Only direct supertypes are checked. Arguments given to generic further up the hierarchy
        // give null. For example, implementing Comparator<List<String>> gives [List.class].
        for (Type t : supers) {
            if (t instanceof ParameterizedType && generic.equals(((ParameterizedType) t).getRawType())) {
                List<Class<?>> ret = new ArrayList<Class<?>>();
                for (Type arg : ((ParameterizedType) t).getActualTypeArguments()) {
                    ret.add(toClass(arg));
                }
                return ret;
            }
        }
        return null;
    }

    private static Class<?> toClass(Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        } else if (t instanceof ParameterizedType) {
            return toClass(((ParameterizedType) t).getRawType());
        } else if (t instanceof TypeVariable) {
            // Every type variable has at least one bound, Object when none is declared.
            return toClass(((TypeVariable<?>) t).getBounds()[0]);
        }
        // Wildcards and array types end here.
        return Object.class;
    }
}
