// Stand-in for the host platform's TagObjectType: the kinds of node in a tag provider.
package com.garvozo.ignition.common.tags.config.types;

public enum TagObjectType {
    Provider,
    Folder,
    UdtInstance,
    AtomicTag
}
