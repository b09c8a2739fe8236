/*
 * Gathers class names from every classpath root that holds the package, so names found in several
 * directories or jars merge in one set. It then loads each one through the SDK's class loader
 * without initializing it.
 */
package com.alipay.bumonitor.sdk.dsg.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes that stand directly in a package, whether the SDK runs from a classes folder
 * or from its jar. Nested and anonymous classes are left out.
 */
public class ClassScanningUtil {

    public static Set<Class<?>> find(String pkg) throws IOException {
        ClassLoader loader = BizUtil.getCurrentClsLoader();
        String path = pkg.replace('.', '/');
        Set<String> names = new HashSet<String>();
        Enumeration<URL> urls = loader.getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            // URLs of any protocol other than file or jar are ignored.
            if ("file".equals(url.getProtocol())) {
                // Decoded so that a path with escapes such as %20 names the real directory; list()
                // gives null when it is not a directory.
                String[] files = new File(URLDecoder.decode(url.getFile(), "UTF-8")).list();
                if (files != null) {
                    for (String f : files) {
                        addClassName(names, pkg, f);
                    }
                }
            } else if ("jar".equals(url.getProtocol())) {
                JarURLConnection con = (JarURLConnection) url.openConnection();
                // With caching off, the connection opens its own JarFile, so closing it in finally
                // cannot close a copy shared with other users of the URL.
                con.setUseCaches(false);
                JarFile jar = con.getJarFile();
                try {
                    for (Enumeration<JarEntry> es = jar.entries(); es.hasMoreElements();) {
                        String n = es.nextElement().getName();
                        // Takes direct entries only: for path a/b, "a/b/C.class" is kept and
                        // "a/b/c/D.class" is not.
                        if (n.startsWith(path + "/") && n.indexOf('/', path.length() + 1) < 0) {
                            addClassName(names, pkg, n.substring(path.length() + 1));
                        }
                    }
                } finally {
                    jar.close();
                }
            }
        }

        Set<Class<?>> ret = new HashSet<Class<?>>();
        for (String n : names) {
            try {
                // initialize=false keeps static initializers from running during the scan.
                ret.add(Class.forName(n, false, loader));
            } catch (ClassNotFoundException e) {
                // A name that fails to load is logged and skipped; the others are still returned.
                DLogUtil.forceError("Class listed but not loadable: " + n, e);
            }
        }
        return ret;
    }

    private static void addClassName(Set<String> names, String pkg, String fileName) {
        if (fileName.endsWith(".class") && fileName.indexOf('$') < 0) {
            names.add(pkg + "." + fileName.substring(0, fileName.length() - ".class".length()));
        }
    }
}
