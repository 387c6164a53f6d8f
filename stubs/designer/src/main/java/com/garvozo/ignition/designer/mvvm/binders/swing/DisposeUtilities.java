// Stand-in for the host platform's DisposeUtilities: disposes what an object holds. For a Swing
// container that is every Disposable component inside it; for any other object, every Disposable
// field value.
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.client.util.gui.Disposable;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class DisposeUtilities {

    private DisposeUtilities() {
    }

    public static void disposeAll(Object owner) {
        if (owner instanceof Container container) {
            for (Component child : container.getComponents()) {
                if (child instanceof Disposable disposable) {
                    disposable.dispose();
                } else {
                    disposeAll(child);
                }
            }
            return;
        }
        for (Class<?> type = owner.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !Disposable.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    if (field.get(owner) instanceof Disposable disposable && disposable != owner) {
                        disposable.dispose();
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // a field that cannot be read holds nothing to dispose here
                }
            }
        }
    }
}
