/*
 * Merges loosely typed data, such as maps and collections, into an existing object graph held in a
 * Ref, and converts scalar values to base types. update dispatches on the target type: scalars go
 * through castToBaseTypes, while maps, lists, other collections, arrays and beans are walked entry
 * by entry. Each step recurses with the runtime class of the existing target value, so nested
 * objects are updated in place rather than replaced. Bean getters and setters are found through
 * Introspector, and they and the chosen constructor for each class are cached in shared concurrent
 * maps. Dates are parsed by string length against three fixed patterns.
 */
package com.alipay.bumonitor.sdk.impl;

import com.alipay.bumonitor.sdk.BumonitorSdkException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {

    private static final String DATE_FMT_SIMPLE         = "yyyy-MM-dd";
    private static final String DATE_FMT_NORMAL         = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FMT_FULL           = "yyyy-MM-dd HH:mm:ssZ";

    /**
     * Maps a class to its chosen public constructor, or to Null.NULL when it has none; the third
     * argument sets the concurrency level to ten per client CPU.
     */
    private static final ConcurrentHashMap<Class<?>, Object> tryCreateInstConsCache = new ConcurrentHashMap<Class<?>, Object>(16, 0.75f, BumonitorSdkConstants.CLIENT_CPU_NUM * 10);
    /**
     * Keyed by class and property name, with the accessible Method or Null.NULL as the value;
     * ConcurrentHashMap rejects null values, so Null.NULL is what lets a failed lookup be cached.
     */
    private static final ConcurrentHashMap<Pair<Class<?>, String>, Object> readerCache = new ConcurrentHashMap<Pair<Class<?>, String>, Object>(16, 0.75f, BumonitorSdkConstants.CLIENT_CPU_NUM * 10);
    private static final ConcurrentHashMap<Pair<Class<?>, String>, Object> writerCache = new ConcurrentHashMap<Pair<Class<?>, String>, Object>(16, 0.75f, BumonitorSdkConstants.CLIENT_CPU_NUM * 10);

    /**
     * You MUST invoke this method with ref type as the last param, otherwise the ref will be not updated.
     */
    @SuppressWarnings("unchecked")
    public static <T> void update(Object from, Ref<T> to, Class<?> toType) throws BumonitorSdkException {
        if (from == null) {
            // if returned obj is null, we don't update the original obj.
            return;
        }
        // Scalars, strings and dates replace the target outright with a converted value; for
        // example, from "12" with toType Integer gives 12.
        if (ClassUtil.isPrimitiveOrWrapper(toType) || String.class.equals(toType) || Date.class.equals(toType)) {
            to.setTarget((T) castToBaseTypes(from, toType));
            return;
        }
        // Only an empty target is filled here; a non-null target is merged into in place below.
        if (to.getTarget() == null) {
            // a value that already has the wanted type (a map for a map) is taken as it is
            to.setTarget((T) (toType.isInstance(from) ? from : tryCreatePojoInstance(toType)));
        }
        if (Map.class.isAssignableFrom(toType)) {
            if (!(from instanceof Map)) {
                throw new BumonitorSdkException("Cannot update map using a non-map object, type: " + from.getClass().getName() + ".");
            }
            Map<Object, Object> toMap = (Map<Object, Object>) to.getTarget();
            Map<Object, Object> fromMap = (Map<Object, Object>) from;
            // Only keys the target already holds with non-null values are updated; keys that
            // appear only in from are ignored.
            for (Map.Entry<Object, Object> fromEntry : fromMap.entrySet()) {
                Object fv = fromEntry.getValue();
                if (fv == null) {
                    continue;
                }
                Object k = fromEntry.getKey();
                if (!toMap.containsKey(k)) {
                    continue;
                }
                Object tv = toMap.get(k);
                if (tv == null) {
                    continue;
                }
                // Each nested value goes through its own Ref so that a converted or newly built
                // replacement can be written back with put.
                Ref<T> tr = (Ref<T>) new Ref<Object>(tv);
                update(fv, tr, tv.getClass());
                toMap.put(k, tr.getTarget());
            }
        } else if (Collection.class.isAssignableFrom(toType)) {
            if (!(from instanceof Collection)) {
                throw new BumonitorSdkException("Cannot update collection using a non-collection object, type: " + from.getClass().getName() + ".");
            }
            // Lists are updated in place, pairing elements by position until either side runs out;
            // a from of size 3 and a target of size 2 update two elements and ignore the third.
            if (List.class.isAssignableFrom(toType)) {
                List<Object> toCol;
                Collection<Object> fromCol;
                ListIterator<Object> toIter;
                Iterator<Object> fromIter;
                toCol = (List<Object>) to.getTarget();
                fromCol = (Collection<Object>) from;
                toIter = toCol.listIterator();
                fromIter = fromCol.iterator();
                while (fromIter.hasNext() && toIter.hasNext()) {
                    Object fromObj = fromIter.next();
                    Object toObj = toIter.next();
                    if (fromObj == null || toObj == null) {
                        continue;
                    }
                    Ref<T> tr = (Ref<T>) new Ref<Object>(toObj);
                    update(fromObj, tr, toObj.getClass());
                    toIter.set(tr.getTarget());
                }
            } else {
                // Other collections, such as sets, cannot be set by position, so a new instance of
                // toType is filled in the target's iteration order and replaces the target; toType
                // must be concrete with a public constructor. Extra from elements are dropped, and
                // unmatched target elements are copied as they are.
                Collection<Object> newTo, toCol;
                Collection<Object> fromCol;
                Iterator<Object> toIter, fromIter;
                newTo = (Collection<Object>) tryCreatePojoInstance(toType);
                toCol = (Collection<Object>) to.getTarget();
                fromCol = (Collection<Object>) from;
                toIter = toCol.iterator();
                fromIter = fromCol.iterator();
                while (toIter.hasNext()) {
                    Object tv = toIter.next();
                    if (fromIter.hasNext()) {
                        Object fv = fromIter.next();
                        if (fv != null && tv != null) {
                            Ref<T> tr = (Ref<T>) new Ref<Object>(tv);
                            update(fv, tr, tv.getClass());
                            tv = tr.getTarget();
                        }
                    }
                    newTo.add(tv);
                }
                to.setTarget((T) newTo);
            }
        } else if (toType.isArray()) {
            // Arrays are updated by index and keep their length; the loop stops at whichever side
            // is shorter.
            if (!(from instanceof Collection)) {
                throw new BumonitorSdkException("Cannot update array using a non-collection object, type: " + from.getClass().getName() + ".");
            }
            T toAry = to.getTarget();
            Iterator<Object> fromIter = ((Collection<Object>) from).iterator();
            for (int i = 0, arrSize = Array.getLength(toAry); i < arrSize; ++i) {
                if (!fromIter.hasNext()) {
                    break;
                }
                Object fv = fromIter.next();
                if (fv == null) {
                    continue;
                }
                Object tv = Array.get(toAry, i);
                // The element type comes from the current element, or else from the component type
                // when that is concrete; a null slot with an interface or abstract component type
                // is skipped.
                Class<?> itype = null;
                if (tv != null) {
                    itype = tv.getClass();
                } else {
                    Class<?> ctype = toType.getComponentType();
                    if (!ctype.isInterface() && !Modifier.isAbstract(ctype.getModifiers())) {
                        itype = ctype;
                    }
                }
                if (itype != null) {
                    Ref<T> tr = (Ref<T>) new Ref<Object>(tv);
                    update(fv, tr, itype);
                    Array.set(toAry, i, tr.getTarget());
                }
            }
        } else {
            // Any other target is treated as a bean: from must be a map whose keys, turned to text
            // with String.valueOf, name properties that have a getter.
            if (!(from instanceof Map)) {
                throw new BumonitorSdkException("Cannot update pojo using a non-map object, type: " + from.getClass().getName() + ".");
            }
            T toPojo = to.getTarget();
            Map<Object, Object> fromMap = (Map<Object, Object>) from;
            for (Map.Entry<Object, Object> fromEntry : fromMap.entrySet()) {
                Object fv = fromEntry.getValue();
                if (fv == null) {
                    continue;
                }
                String k = String.valueOf(fromEntry.getKey());
                if (!hasProperty(toPojo, k)) {
                    continue;
                }
                Object tv = getProperty(toPojo, k);
                Class<?> itype = null;
                if (tv != null) {
                    itype = tv.getClass();
                } else {
                    // For a null property, the getter's declared return type is used if it is
                    // concrete, so a new instance of that type is built and filled from the nested
                    // value.
                    Class<?> ptype = getPropertyRetType(toPojo, k);
                    if (ptype != null && !ptype.isInterface() && !Modifier.isAbstract(ptype.getModifiers())) {
                        itype = ptype;
                    }
                }
                if (itype != null) {
                    Ref<Object> tr = new Ref<Object>(tv);
                    update(fv, tr, itype);
                    // A property with a getter but no setter is only logged by setProperty, yet a
                    // nested bean read through its getter has already been changed in place.
                    setProperty(toPojo, k, tr.getTarget());
                }
            }
        }
    }

    /**
     * Returns null when the property has no getter; used to pick a type for a null property value.
     */
    private static Class<?> getPropertyRetType(Object obj, String propName) {
        Object reader = resolveReader(obj, propName);
        if (Null.NULL.equals(reader)) {
            return null;
        }
        return ((Method) reader).getReturnType();
    }

    /**
     * Finds and caches the setter the same way resolveReader handles getters, using the separate
     * writer cache; errors from introspection or from the setter call are logged rather than
     * thrown.
     */
    private static void setProperty(Object obj, String propName, Object value) {
        Class<?> cls = obj.getClass();
        Pair<Class<?>, String> key = new Pair<Class<?>, String>(cls, propName);
        Object writer = writerCache.get(key);
        if (writer == null) {
            BeanInfo bi = null;
            try {
                bi = Introspector.getBeanInfo(cls);
            } catch (IntrospectionException e) {
                SdkConfig.LOGGER.error("Error when introspecting class: " + cls.getName() + ".", e);
            }
            if (bi != null) {
                for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
                    String pname = pd.getName();
                    // Skips the class property that getClass creates.
                    if (!"class".equals(pname) && propName.equals(pname)) {
                        Method w = pd.getWriteMethod();
                        if (w != null) {
                            w.setAccessible(true);
                            writer = w;
                        }
                    }
                }
            }
            // A miss is cached as Null.NULL, so this class is not introspected again for this
            // name.
            if (writer == null) {
                writer = Null.NULL;
            }
            writerCache.put(key, writer);
        }
        if (Null.NULL.equals(writer)) {
            SdkConfig.LOGGER.error("No writer method found when writing property: " + propName + ", obj: " + String.valueOf(obj) + ".");
            return;
        }
        try {
            ((Method) writer).invoke(obj, value);
        } catch (Exception e) {
            SdkConfig.LOGGER.error("Error when setting property: " + propName + ", obj: " + String.valueOf(obj) + ", val: " + String.valueOf(value) + ".", e);
        }
    }

    /**
     * Returns null both when the getter returns null and when reading fails; only a failure is
     * logged.
     */
    private static Object getProperty(Object obj, String propName) {
        Object reader = resolveReader(obj, propName);
        if (Null.NULL.equals(reader)) {
            SdkConfig.LOGGER.error("No reader method found when reading property: " + propName + ", obj: " + String.valueOf(obj) + ".");
            return null;
        }
        try {
            return ((Method) reader).invoke(obj);
        } catch (Exception e) {
            SdkConfig.LOGGER.error("Error when getting property: " + propName + ", obj: " + String.valueOf(obj) + ".", e);
            return null;
        }
    }

    /**
     * A property counts as present only if it has a getter, so a write-only property is treated as
     * absent.
     */
    private static boolean hasProperty(Object obj, String propName) {
        Object reader = resolveReader(obj, propName);
        return !Null.NULL.equals(reader);
    }

    /**
     * Two threads that miss the cache at the same moment each introspect and put an equivalent
     * value.
     */
    private static Object resolveReader(Object obj, String propName) {
        Class<?> cls = obj.getClass();
        Pair<Class<?>, String> key = new Pair<Class<?>, String>(cls, propName);
        Object reader = readerCache.get(key);
        if (reader == null) {
            BeanInfo bi = null;
            try {
                bi = Introspector.getBeanInfo(cls);
            } catch (IntrospectionException e) {
                SdkConfig.LOGGER.error("Error when introspecting class: " + cls.getName() + ".", e);
            }
            if (bi != null) {
                for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
                    String pname = pd.getName();
                    if (!"class".equals(pname) && propName.equals(pname)) {
                        Method r = pd.getReadMethod();
                        if (r != null) {
                            r.setAccessible(true);
                            reader = r;
                        }
                    }
                }
            }
            if (reader == null) {
                reader = Null.NULL;
            }
            readerCache.put(key, reader);
        }
        return reader;
    }

    /**
     * Calls the public constructor with the fewest parameters, passing null for every argument:
     * with constructors (String) and (String, int), the one-argument form runs as new X(null).
     * Among equal counts, the first one from getConstructors is kept because the comparison is
     * strict. A primitive parameter cannot take null, so such a call fails and is wrapped in
     * BumonitorSdkException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T tryCreatePojoInstance(Class<T> cls) throws BumonitorSdkException {
        try {
            Object ctor = tryCreateInstConsCache.get(cls);
            if (ctor == null) {
                // Interfaces and abstract classes throw before anything is cached, so they are
                // checked again on each call.
                if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
                    throw new BumonitorSdkException("Cannot create instance of a interface or abstract class, class name: " + cls.getName() + ".");
                }
                Constructor<?>[] ctors = cls.getConstructors();
                if (ctors == null | ctors.length == 0) {
                    ctor = Null.NULL;
                } else {
                    for (Constructor<?> con : ctors) {
                        if (ctor == null || ctor instanceof Constructor && consParamCount(con) < consParamCount((Constructor<?>) ctor)) {
                            ctor = con;
                        }
                    }
                    if (ctor != null) {
                        ((Constructor<?>) ctor).setAccessible(true);
                    } else {
                        ctor = Null.NULL;
                    }
                }
                tryCreateInstConsCache.put(cls, ctor);
            }
            // A class with no public constructor is cached as Null.NULL and fails at once on later
            // calls.
            if (Null.NULL.equals(ctor)) {
                throw new BumonitorSdkException("No public constructor found for class: " + cls.getName() + ", try create instance failed.");
            }
            Constructor<?> constructor = (Constructor<?>) ctor;
            return (T) constructor.newInstance(new Object[consParamCount(constructor)]);
        } catch (Exception e) {
            // SDK exceptions pass through unchanged; reflection errors are wrapped with the class
            // name.
            if (e instanceof BumonitorSdkException) {
                throw (BumonitorSdkException) e;
            }
            throw new BumonitorSdkException("Error when trying to create instance of class: " + String.valueOf(cls) + ".", e);
        }
    }

    private static int consParamCount(Constructor<?> c) {
        return c.getParameterTypes().length;
    }

    /**
     * The order of checks matters: a value already of the target type is returned as it is, so
     * Integer 5 asked for as Number stays Integer 5, while Integer 5 asked for as Long goes
     * through convertNumber and becomes 5L.
     */
    @SuppressWarnings("unchecked")
    public static <T> T castToBaseTypes(Object obj, Class<T> targetType) throws BumonitorSdkException {
        try {
            if (obj == null) {
                return null;
            }
            if (targetType.isInstance(obj)) {
                return (T) obj;
            }
            if (String.class.equals(targetType)) {
                return (T) String.valueOf(obj);
            }
            if (Date.class.equals(targetType)) {
                return (T) parseDate(String.valueOf(obj));
            }
            if (Boolean.class.equals(targetType) || boolean.class.equals(targetType)) {
                // Boolean.parseBoolean gives true only for the text true in any case, so 1 or yes
                // give false.
                return (T) (Boolean) Boolean.parseBoolean(String.valueOf(obj));
            }
            if (Character.class.equals(targetType) || char.class.equals(targetType)) {
                // A number is read as a character code, so 65 gives A; any other value gives its
                // first character, and an empty string throws, which is wrapped below.
                if (obj instanceof Number) {
                    return (T) (Character) (char) ((Number) obj).intValue();
                } else {
                    return (T) (Character) String.valueOf(obj).charAt(0);
                }
            }
            // Any other target that is not a Number subclass gets the value back unconverted.
            if (!Number.class.isAssignableFrom(targetType)) {
                return (T) obj;
            }
            if (Number.class.isInstance(obj)) {
                return convertNumber((Number) obj, targetType);
            }
            if (!String.class.isInstance(obj)) {
                return (T) obj;
            }
            // Only strings are parsed, after trimming: " 3.9 " for Integer becomes BigDecimal 3.9
            // and then 3, because intValue drops the fraction. Text that is not a number throws
            // NumberFormatException, which is wrapped below.
            return convertNumber(new BigDecimal(((String) obj).trim()), targetType);
        } catch (Exception e) {
            if (e instanceof BumonitorSdkException) {
                throw (BumonitorSdkException) e;
            }
            throw new BumonitorSdkException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T convertNumber(Number n, Class<T> targetType) {
        // Narrowing follows the Number value methods, so 300 as Byte gives 44 and 3.9 as Long
        // gives 3.
        if (Byte.class.equals(targetType) || byte.class.equals(targetType)) {
            return (T) (Byte) n.byteValue();
        }
        if (Short.class.equals(targetType) || short.class.equals(targetType)) {
            return (T) (Short) n.shortValue();
        }
        if (Integer.class.equals(targetType) || int.class.equals(targetType)) {
            return (T) (Integer) n.intValue();
        }
        if (Long.class.equals(targetType) || long.class.equals(targetType)) {
            return (T) (Long) n.longValue();
        }
        if (Double.class.equals(targetType) || double.class.equals(targetType)) {
            return (T) (Double) n.doubleValue();
        }
        if (Float.class.equals(targetType) || float.class.equals(targetType)) {
            return (T) (Float) n.floatValue();
        }
        if (BigDecimal.class.equals(targetType)) {
            // A value that is not already a BigDecimal goes through double, so Long 7 becomes
            // BigDecimal.valueOf(7.0).
            return (T) (n instanceof BigDecimal ? n : BigDecimal.valueOf(n.doubleValue()));
        }
        if (BigInteger.class.equals(targetType)) {
            // Goes through long, so any fraction is dropped.
            return (T) BigInteger.valueOf(n.longValue());
        }
        // Any other Number subclass target gets the number back unconverted.
        return (T) n;
    }

    /**
     * Chooses the pattern by length alone: 19 characters use the normal pattern, 10 the simple
     * one, and 24 the full one, whose Z reads a five-character offset such as +0800. Any other
     * length throws.
     */
    public static Date parseDate(String dateStr) throws BumonitorSdkException {
        if (dateStr == null) {
            return null;
        }
        int len = dateStr.length();
        try {
            if (DATE_FMT_NORMAL.length() == len) {
                // A new SimpleDateFormat is made on each call because instances are not
                // thread-safe; without an offset, the default time zone applies.
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FMT_NORMAL);
                return sdf.parse(dateStr);
            } else if (DATE_FMT_SIMPLE.length() == len) {
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FMT_SIMPLE);
                return sdf.parse(dateStr);
            } else if (DATE_FMT_NORMAL.length() + 5 == len) {
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FMT_FULL);
                return sdf.parse(dateStr);
            } else {
                throw new ParseException("Unrecognized date format: " + dateStr + ".", 0);
            }
        } catch (ParseException e) {
            // Wrapped so callers see only BumonitorSdkException.
            throw new BumonitorSdkException(e);
        }
    }
}
