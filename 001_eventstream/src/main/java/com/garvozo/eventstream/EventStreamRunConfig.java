/*
 * Run options: dry-run flag and the set of included stage names.
 */
package com.garvozo.eventstream;

import java.util.Set;

public record EventStreamRunConfig(
    boolean dryRun,
    Set<String> includedStages
) {}
