// Stand-in for the commercial CodeEditor: a plain Swing text area in a monospaced font. It
// highlights no syntax.
package com.jidesoft.editor;

import javax.swing.JTextArea;

public class CodeEditor extends JTextArea {

    public CodeEditor(DefaultSettings settings) {
        setFont(settings.font());
        setTabSize(settings.tabSize());
    }
}
