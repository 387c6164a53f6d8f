// Stand-in for the commercial code editor's LanguageSpec: the language a code editor edits. The
// stand-in highlights no syntax, so configuring an editor only records the language on it.
package com.jidesoft.editor.language;

import com.jidesoft.editor.CodeEditor;

public record LanguageSpec(String name) {

    public void configureCodeEditor(CodeEditor editor) {
        editor.putClientProperty(LanguageSpec.class, this);
    }
}
