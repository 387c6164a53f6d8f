// Stand-in for the host platform's IgnitionLookAndFeel: the designer's named colours, a grey scale
// from Base000 (white) to Base900 plus accents.
package com.garvozo.ignition.client;

import java.awt.Color;

public final class IgnitionLookAndFeel {

    private IgnitionLookAndFeel() {
    }

    public static final class Colors {
        public static final Color Base000 = new Color(0xFFFFFF);
        public static final Color Base100 = new Color(0xF4F6F7);
        public static final Color Base700 = new Color(0x8A96A0);
        public static final Color Base800 = new Color(0x5C6B77);
        public static final Color Base900 = new Color(0x2B3640);
        public static final Color Primary = new Color(0x2E6DB4);
        public static final Color Border = new Color(0xD5DADF);
        public static final Color IconDefault = new Color(0x4A5D6D);
        public static final Color IndicatorError = new Color(0xD0312D);

        private Colors() {
        }
    }
}
