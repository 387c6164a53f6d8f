// Stand-in for the host platform's JythonElement annotation: marks a method of a script module and
// names the bundle prefix of its docs.
package com.garvozo.ignition.common.script.hints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JythonElement {
    String docBundlePrefix();
}
