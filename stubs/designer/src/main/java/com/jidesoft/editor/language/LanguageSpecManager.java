// Stand-in for the commercial code editor's LanguageSpecManager: the language specs by name.
package com.jidesoft.editor.language;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LanguageSpecManager {

    private static final LanguageSpecManager INSTANCE = new LanguageSpecManager();

    private final Map<String, LanguageSpec> specs = new ConcurrentHashMap<>();

    public static LanguageSpecManager getInstance() {
        return INSTANCE;
    }

    public LanguageSpec getLanguageSpec(String name) {
        return specs.computeIfAbsent(name, LanguageSpec::new);
    }
}
