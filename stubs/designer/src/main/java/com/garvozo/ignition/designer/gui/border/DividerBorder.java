// Stand-in for the host platform's DividerBorder: 1px divider lines on chosen sides, with space
// outside and inside them, described by strings. Sides are letters t, b, l, r (or the words top,
// bottom, left, right).
//   One string:  "<sides> [outside [inside]]", e.g. "top 16 16".
//   Several:     "<sides> [v]" for the lines, then "<sides> n..." for the space outside and
//                "<sides> n..." for the space inside (one number for all named sides, or one each).
package com.garvozo.ignition.designer.gui.border;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class DividerBorder {

    private DividerBorder() {
    }

    public static Border fromString(String... specs) {
        Insets lines = sized(specs[0], List.of(1));
        Insets outside;
        Insets inside;
        if (specs.length == 1) {
            List<Integer> numbers = numbers(specs[0]);
            outside = sized(specs[0], List.of(numbers.isEmpty() ? 0 : numbers.get(0)));
            inside = sized(specs[0], List.of(numbers.size() < 2 ? 0 : numbers.get(1)));
        } else {
            outside = specs[1].isBlank() ? new Insets(0, 0, 0, 0) : sized(specs[1], numbers(specs[1]));
            inside = specs.length < 3 || specs[2].isBlank() ? new Insets(0, 0, 0, 0) : sized(specs[2], numbers(specs[2]));
        }
        return BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(outside.top, outside.left, outside.bottom, outside.right),
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(lines.top, lines.left, lines.bottom, lines.right, IgnitionLookAndFeel.Colors.Border),
                BorderFactory.createEmptyBorder(inside.top, inside.left, inside.bottom, inside.right)));
    }

    private static List<Integer> numbers(String spec) {
        List<Integer> numbers = new ArrayList<>();
        for (String word : spec.trim().split("\\s+")) {
            if (word.matches("\\d+")) {
                numbers.add(Integer.parseInt(word));
            }
        }
        return numbers;
    }

    /**
     * The named sides get the sizes in order (the last size repeats); the others get 0.
     */
    private static Insets sized(String spec, List<Integer> sizes) {
        String sides = spec.trim().split("\\s+")[0].toLowerCase()
            .replace("top", "t").replace("bottom", "b").replace("left", "l").replace("right", "r");
        Insets insets = new Insets(0, 0, 0, 0);
        int index = 0;
        for (char letter : sides.toCharArray()) {
            int size = sizes.isEmpty() ? 0 : sizes.get(Math.min(index++, sizes.size() - 1));
            switch (letter) {
                case 't' -> insets.top = size;
                case 'b' -> insets.bottom = size;
                case 'l' -> insets.left = size;
                case 'r' -> insets.right = size;
                default -> index--;
            }
        }
        return insets;
    }
}
