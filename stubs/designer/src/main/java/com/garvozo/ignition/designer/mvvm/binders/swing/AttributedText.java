// Stand-in for the host platform's AttributedText: a text with attribute spans over it, stamped
// with the time of the input it was made from.
package com.garvozo.ignition.designer.mvvm.binders.swing;

import java.time.LocalDateTime;
import java.util.List;

public record AttributedText(String text, List<AttributeSpan> spans, LocalDateTime timestamp) {

    public static final AttributedText EMPTY = new AttributedText("", List.of(), null);
}
