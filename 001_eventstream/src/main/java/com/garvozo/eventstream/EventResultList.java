/*
 * Record grouping a list of EventResult values as one value.
 */
package com.garvozo.eventstream;

import java.util.List;

public record EventResultList(List<EventResult> results) {
}
