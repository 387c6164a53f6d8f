/*
 * Describes a handler type by its type id, name and description.
 */
package com.garvozo.eventstream;

public record HandlerDescriptor(
    String typeId,
    String name,
    String description
) {
}
