// Stand-in for the host platform's TypeDescriptor: names a script value's type for code hints;
// a dictionary type may list its items.
package com.garvozo.ignition.common.script.typing;

import java.util.ArrayList;
import java.util.function.Supplier;

public record TypeDescriptor(String name, java.util.List<Item> items) {

    public static final TypeDescriptor String = new TypeDescriptor("String", java.util.List.of());
    public static final TypeDescriptor List = new TypeDescriptor("List", java.util.List.of());
    public static final TypeDescriptor Dictionary = new TypeDescriptor("Dictionary", java.util.List.of());

    public record Item(String name, String description, Supplier<TypeDescriptor> type) {
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private final String name;
        private final java.util.List<Item> items;

        private Builder(TypeDescriptor base) {
            this.name = base.name;
            this.items = new ArrayList<>(base.items);
        }

        public Builder addItem(String name, String description, Supplier<TypeDescriptor> type) {
            items.add(new Item(name, description, type));
            return this;
        }

        public TypeDescriptor build() {
            return new TypeDescriptor(name, java.util.List.copyOf(items));
        }
    }
}
