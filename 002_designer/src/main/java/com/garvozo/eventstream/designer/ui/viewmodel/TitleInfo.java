/*
 * Name and description pair; empty() gives two blank strings.
 */
package com.garvozo.eventstream.designer.ui.viewmodel;

public record TitleInfo(String name, String description) {

    public static TitleInfo empty() {
        return new TitleInfo("", "");
    }
}
