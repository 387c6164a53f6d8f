// Stand-in for the host platform's ApplicationScope: scope flags (gateway 1, designer 2, client 4)
// and their combined code.
package com.garvozo.ignition.common.model;

public final class ApplicationScope {

    public static final int GATEWAY = 1;
    public static final int DESIGNER = 2;
    public static final int CLIENT = 4;

    private ApplicationScope() {
    }

    public static String toCode(int scope) {
        return ((scope & GATEWAY) != 0 ? "G" : "") + ((scope & DESIGNER) != 0 ? "D" : "") + ((scope & CLIENT) != 0 ? "C" : "");
    }
}
