// Stand-in for the host platform's BundleUtil: the registry of localized string bundles. A key
// "Prefix.rest" is looked up as "rest" in the bundles registered under "Prefix", then as the whole
// key in every bundle; an unknown key comes back as itself.
package com.garvozo.ignition.common;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class BundleUtil {

    private static final BundleUtil INSTANCE = new BundleUtil();

    private final Map<String, List<ResourceBundle>> bundles = new LinkedHashMap<>();

    public static BundleUtil get() {
        return INSTANCE;
    }

    /**
     * Registers the bundle "name" beside the given class (name.properties in its package).
     */
    public synchronized BundleUtil addBundle(String prefix, Class<?> relativeTo, String name) {
        var baseName = relativeTo.getPackageName() + "." + name;
        var bundle = ResourceBundle.getBundle(baseName, java.util.Locale.ROOT, relativeTo.getClassLoader());
        var registered = bundles.computeIfAbsent(prefix, p -> new ArrayList<>());
        if (!registered.contains(bundle)) {
            registered.add(bundle);
        }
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
        for (var bundle : bundles.getOrDefault(dot > 0 ? key.substring(0, dot) : key, List.of())) {
            if (pattern == null) {
                pattern = find(bundle, key.substring(dot + 1));
            }
        }
        for (var bundle : bundles.values().stream().flatMap(List::stream).toList()) {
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
