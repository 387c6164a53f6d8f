// Stand-in for the host platform's ScriptArg annotation: the Python name of a script module
// method's parameter, and whether a script may leave it out.
package com.garvozo.ignition.common.script.hints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ScriptArg {
    String value();

    boolean optional() default false;
}
