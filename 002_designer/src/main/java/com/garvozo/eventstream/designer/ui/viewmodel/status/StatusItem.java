/*
 * Holds one name/value row for the status section and builds its display name once, in the
 * constructor. METRICS rows get an " Execution" suffix and a fixed avg/max/most-recent subtitle,
 * while STANDARD rows have a null subtitle.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.status;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class StatusItem {

    private final String name;
    private final String value;
    private final String subTitle;

    public enum Type {
        STANDARD,
        METRICS
    }

    public StatusItem(String name, String value, String type) {
        this(name, value, type, Type.STANDARD);
    }

    public StatusItem(String name, String value, String type, Type statusType) {
        this.value = value;
        var postFix = statusType == Type.STANDARD ? "" : " Execution";
        // An empty type adds nothing; otherwise it is wrapped in parentheses, so name "handler-1",
        // type "T" and METRICS yield "Handler 1 (T) Execution". capitalize only raises the first
        // character.
        type = type.isEmpty() ? type : String.format(" (%s)", type);
        this.name = String.format("%s%s%s", StringUtils.capitalize(name.replace("-", " ")), type, postFix);

        if (statusType == Type.STANDARD)
            subTitle = null;
        else
            subTitle = "(avg/max/most recent)";
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getSubtitle() {
        return subTitle;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, subTitle);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StatusItem that = (StatusItem) o;

        return Objects.equals(name, that.name) && Objects.equals(value, that.value) && Objects.equals(subTitle, that.subTitle);
    }
}
