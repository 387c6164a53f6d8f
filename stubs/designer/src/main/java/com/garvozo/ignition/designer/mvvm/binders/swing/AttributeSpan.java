// Stand-in for the host platform's AttributeSpan: text attributes over a run of characters.
package com.garvozo.ignition.designer.mvvm.binders.swing;

import javax.swing.text.AttributeSet;

public record AttributeSpan(AttributeSet attributes, int start, int length) {
}
