// Stand-in for the host platform's ExtensionFunctionDescriptor: the name, description and
// parameters of a user-written script function, and its Python def line.
package com.garvozo.ignition.common.script.typing;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public record ExtensionFunctionDescriptor(String name, String description, List<Param> params) {

    public record Param(String name, String description, TypeDescriptor type) {
    }

    /**
     * The def line with its line break, e.g. "def name(a, b):\n".
     */
    public String buildDef() {
        return "def %s(%s):\n".formatted(name, params.stream().map(Param::name).collect(Collectors.joining(", ")));
    }

    public static final class Builder {
        private final String name;
        private String description = "";
        private final List<Param> params = new ArrayList<>();

        public Builder(String name) {
            this.name = name;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder param(String name, String description) {
            return param(name, description, null);
        }

        public Builder param(String name, String description, TypeDescriptor type) {
            params.add(new Param(name, description, type));
            return this;
        }

        public ExtensionFunctionDescriptor build() {
            return new ExtensionFunctionDescriptor(name, description, List.copyOf(params));
        }
    }
}
