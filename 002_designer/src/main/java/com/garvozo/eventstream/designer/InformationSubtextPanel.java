/*
 * Swing panel for a titled entry with a status line. The title is on top with a save icon beside
 * it, and a smaller subtext below shows the state's icon and text. setState drives all three: the
 * PENDING_SAVE state shows the save icon and italicizes the title. Every other state hides the
 * icon and uses the normal font.
 */
package com.garvozo.eventstream.designer;

import com.google.common.base.Strings;
import com.garvozo.eventstream.designer.ui.viewmodel.SubtextStateInfo;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("MagicCharacter")
public class InformationSubtextPanel extends JPanel {

    private final JLabel titleLabel = new JLabel("title");
    private final JLabel trailingLabel = new JLabel();
    private final JLabel subtextLabel = new JLabel("subtext");

    private final Font normalFont;
    private final Font italicFont;

    public InformationSubtextPanel() {
        // Three columns with the last one growing. Title and save icon share the first row, and
        // the subtext spans all three on the second.
        setLayout(new MigLayout("fill, insets 0, gapy 4, wrap 3", "[][][grow]", ""));
        add(titleLabel);
        // With hidemode 1 the hidden save icon takes no size, so the title row does not keep an
        // empty slot for it.
        add(trailingLabel, "hidemode 1, wrap");
        add(subtextLabel, "span 3");

        subtextLabel.setForeground(IgnitionLookAndFeel.Colors.Base800);
        // Subtext is drawn at 11 points, derived from the trailing label's default font.
        subtextLabel.setFont(trailingLabel.getFont().deriveFont(11f));
        trailingLabel.setIcon(SvgIconUtil.getIcon(
                "save", 16, 16, IgnitionLookAndFeel.Colors.Base800));
        trailingLabel.setToolTipText(BundleUtil.i18n(
                "EventStreamWorkspace.InformationSubtextPanel.UnsavedChanges.Tooltip"));

        // Both fonts are taken once from the title's initial font, so setState can switch between
        // them without deriving fonts each time.
        normalFont = titleLabel.getFont();
        italicFont = normalFont.deriveFont(Font.ITALIC);

        // Every new panel starts in the RUNNING state with no subtext.
        setState(SubtextStateInfo.State.RUNNING);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setState(SubtextStateInfo.State state) {
        setState(state, null);
    }

    public void setState(SubtextStateInfo.State state, String subtext) {
        subtextLabel.setIcon(state.icon());
        subtextLabel.setText(getSubtext(state, subtext));
        // Icon visibility and title style both key off PENDING_SAVE only, so they always change
        // together.
        trailingLabel.setVisible(state == SubtextStateInfo.State.PENDING_SAVE);
        titleLabel.setFont(state == SubtextStateInfo.State.PENDING_SAVE ? italicFont : normalFont);
    }

    @SuppressWarnings("MisusedFormattingAnchor")
    private static String getSubtext(SubtextStateInfo.State state, String subtext) {
        // With null or empty subtext only the state text is shown. Otherwise the state text and
        // subtext are joined as "<state text>. <subtext>", and the text block adds no leading or
        // trailing newline.
        if (Strings.isNullOrEmpty(subtext)) {
            return state.text();
        }
        return """
                %s. %s""".formatted(state.text(), subtext);
    }
}
