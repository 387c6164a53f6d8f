// Stand-in for the host platform's RedundancyState: a node's activity level.
package com.garvozo.ignition.gateway.redundancy.types;

public record RedundancyState(ActivityLevel activityLevel) {

    public enum ActivityLevel {
        COLD, WARM, ACTIVE;

        public boolean isHot() {
            return this == ACTIVE;
        }
    }

    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }
}
