// Stand-in for the commercial code editor's DefaultSettings: the font and tab size a code editor
// starts with.
package com.jidesoft.editor;

import java.awt.Font;

public record DefaultSettings(Font font, int tabSize) {

    public static DefaultSettings getDefaults() {
        return new DefaultSettings(new Font(Font.MONOSPACED, Font.PLAIN, 12), 4);
    }
}
