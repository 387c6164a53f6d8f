// Stand-in for the host platform's SystemJsModule: a browser JS module of a gateway module.
package com.garvozo.ignition.gateway.web.systemjs;

public record SystemJsModule(String moduleId, String path) {
}
