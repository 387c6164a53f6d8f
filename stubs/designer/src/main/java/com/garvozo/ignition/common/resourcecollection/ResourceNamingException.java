// Stand-in for the host platform's ResourceNamingException: a resource cannot take the name or
// path it was given.
package com.garvozo.ignition.common.resourcecollection;

public class ResourceNamingException extends Exception {

    public ResourceNamingException(String message) {
        super(message);
    }
}
