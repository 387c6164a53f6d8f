// Stand-in for the host platform's HeaderLabel: a bold section header whose text comes from a
// bundle key.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class HeaderLabel extends JLabel {

    public static final Font DEFAULT_FONT = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 13f);

    public HeaderLabel(String text, Font font) {
        super(text);
        setFont(font);
    }

    public static HeaderLabel forKey(String key) {
        return forKey(key, UIManager.getFont("Label.font").deriveFont(Font.BOLD));
    }

    public static HeaderLabel forKey(String key, Font font) {
        return new HeaderLabel(BundleUtil.i18n(key), font);
    }
}
