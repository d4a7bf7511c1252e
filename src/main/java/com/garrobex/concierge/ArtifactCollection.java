/*
 * Holds a strict flag and artifacts keyed by string in insertion order; each Artifact carries
 * counters and the set of coordinates that depend on it. getArtifacts returns a new LinkedHashSet
 * built from the map values, so changing the returned set leaves the map untouched, though the
 * Artifact objects in it are shared.
 */
package com.garrobex.concierge;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ArtifactCollection {
    final LinkedHashMap<String, Artifact> artifacts = new LinkedHashMap<String, Artifact>(0);
    boolean strict;

    ArtifactCollection(boolean strict) {
        this.strict = strict;
    }

    public boolean isStrict() {
        return this.strict;
    }

    public LinkedHashSet<Artifact> getArtifacts() {
        return new LinkedHashSet<Artifact>(this.artifacts.values());
    }

    public static final class Artifact {
        String name;
        String version;
        ArtifactCoordinate coordinate;
        int requiredCount;
        int resolvedCount;
        int pendingCount;
        public final Set<ArtifactCoordinate> dependents = new HashSet<ArtifactCoordinate>();

        public Artifact(String name, String version, ArtifactCoordinate coordinate) {
            this.name = name;
            this.version = version;
            this.coordinate = coordinate;
        }

        public String getName() {
            return this.name;
        }

        public boolean isRequired() {
            // Any nonzero requiredCount counts as required, a negative one included.
            return this.requiredCount != 0;
        }

        public boolean isResolved() {
            // Resolved only when pendingCount is exactly zero; resolvedCount plays no part here.
            return this.pendingCount == 0;
        }

        public Set<ArtifactCoordinate> getDependents() {
            return Collections.unmodifiableSet(this.dependents);
        }

        @Override
        public String toString() {
            // Prints the name, then one bulleted line per dependent in HashSet iteration order,
            // which is not fixed.
            StringBuilder sb = new StringBuilder(name).append("\n");
            for (ArtifactCoordinate ac : this.dependents) {
                sb.append("   \u2022 ").append(ac).append("\n");
            }
            return sb.toString();
        }
    }
}
