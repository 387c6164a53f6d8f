// Stand-in for the host platform's RpcInterface annotation: marks an interface that the gateway
// serves to designers under a package id.
package com.garvozo.ignition.common.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RpcInterface {
    String packageId();
}
