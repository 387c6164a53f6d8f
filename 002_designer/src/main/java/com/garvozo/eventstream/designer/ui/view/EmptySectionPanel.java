package com.garvozo.eventstream.designer.ui.view;

/**
 *  Default Empty Section
 */
public class EmptySectionPanel extends SectionPanel {
}
