// Stand-in for the host platform's BundleUtil: the registry of localized string bundles. A key
// "Prefix.rest" is looked up as "rest" in the bundle registered under "Prefix", then as the whole
// key in every bundle; an unknown key comes back as itself.
package com.garvozo.ignition.common;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class BundleUtil {

    private static final BundleUtil INSTANCE = new BundleUtil();

    private final Map<String, ResourceBundle> bundles = new LinkedHashMap<>();

    public static BundleUtil get() {
        return INSTANCE;
    }

    /**
     * Registers the bundle "name" beside the given class (name.properties in its package).
     */
    public synchronized BundleUtil addBundle(String prefix, Class<?> relativeTo, String name) {
        var baseName = relativeTo.getPackageName() + "." + name;
        bundles.put(prefix, ResourceBundle.getBundle(baseName, java.util.Locale.ROOT, relativeTo.getClassLoader()));
        return this;
    }

    /**
     * Registers the bundle named after the class, under the class's simple name.
     */
    public BundleUtil addBundle(Class<?> type) {
        return addBundle(type.getSimpleName(), type, type.getSimpleName());
    }

    public synchronized String getString(String key, Object... args) {
        String pattern = null;
        int dot = key.indexOf('.');
        if (dot > 0 && bundles.containsKey(key.substring(0, dot))) {
            pattern = find(bundles.get(key.substring(0, dot)), key.substring(dot + 1));
        }
        for (var bundle : bundles.values()) {
            if (pattern == null) {
                pattern = find(bundle, key);
            }
        }
        if (pattern == null) {
            return key;
        }
        return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }

    private static String find(ResourceBundle bundle, String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    public static String i18n(String key, Object... args) {
        return INSTANCE.getString(key, args);
    }
}
