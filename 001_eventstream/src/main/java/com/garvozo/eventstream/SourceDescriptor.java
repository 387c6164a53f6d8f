/*
 * Describes a source type by its type id, name and description.
 */
package com.garvozo.eventstream;

public record SourceDescriptor(
    String typeId,
    String name,
    String description
) {
}
