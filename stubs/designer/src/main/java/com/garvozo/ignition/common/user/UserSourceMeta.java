// Stand-in for the host platform's UserSourceMeta: a user source of the gateway, by name.
package com.garvozo.ignition.common.user;

public record UserSourceMeta(String name) {

    public String getName() {
        return name;
    }
}
