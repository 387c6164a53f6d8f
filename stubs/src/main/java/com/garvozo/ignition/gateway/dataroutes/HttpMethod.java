// Stand-in for the host platform's HttpMethod.
package com.garvozo.ignition.gateway.dataroutes;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
