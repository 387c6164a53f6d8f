// Stand-in for the host platform's string extensions: i18n looks a bundle key up through
// BundleUtil.
package com.garvozo.ignition.designer.ext;

import com.garvozo.ignition.common.BundleUtil;

public final class StringsKt {

    private StringsKt() {
    }

    public static String i18n(String key, Object... args) {
        return BundleUtil.i18n(key, args);
    }
}
