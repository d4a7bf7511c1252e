/*
 * Parses "group:artifact" or "group:artifact:version" strings into their parts and keeps the
 * trimmed input for toString. Two coordinates are equal when group id, artifact id and version
 * match, and two null versions count as equal. hashCode uses only the two ids, so coordinates that
 * differ only in version share a hash but stay unequal. The copy constructor shares the same
 * VersionNumber reference.
 */
package com.garrobex.concierge;

import com.garrobex.concierge.modules.VersionNumber;

public class ArtifactCoordinate {
    private String coordinate;

    private String groupId;
    private String artifactId;
    private VersionNumber version = null;

    /**
     * Used only by parse, which fills the fields after construction.
     */
    private ArtifactCoordinate() {}

    ArtifactCoordinate(final ArtifactCoordinate coordinate) {
        this.coordinate = coordinate.coordinate;
        this.groupId = coordinate.groupId;
        this.artifactId = coordinate.artifactId;
        this.version = coordinate.version;
    }

    public static ArtifactCoordinate parse(String artifactStr) {
        if (artifactStr == null) {
            throw new IllegalArgumentException("Argument 'artifactStr' cannot be null");
        }
        final ArtifactCoordinate artifactCoordinate = new ArtifactCoordinate();

        // toString() uses this trimmed text; the tokens below come from the
        // untrimmed input.
        artifactCoordinate.coordinate = artifactStr.trim();

        // "a:b" gives two tokens and "a:b:1.0" three; "a" or "a:b:c:d" throws, and split drops a
        // trailing empty token, so "a:b:" has no version.
        String[] tokens = artifactStr.split(":");
        if (tokens.length < 2 || tokens.length > 3) {
            throw new IllegalArgumentException("Invalid artifact coordinate string");
        }
        // The ids are not trimmed, so " a:b" gives group id " a" while toString gives "a:b".
        artifactCoordinate.groupId = tokens[0];
        artifactCoordinate.artifactId = tokens[1];
        if (tokens.length == 3) {
            // Removes the first "unspecified" from the trimmed version token, so "g:a:unspecified"
            // passes an empty string to VersionNumber.parse.
            tokens[2] = tokens[2].trim().replaceFirst("unspecified", "");
            artifactCoordinate.version = VersionNumber.parse(tokens[2]);
        }
        return artifactCoordinate;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public VersionNumber getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return coordinate;
    }

    @Override
    public int hashCode() {
        // Coordinates from parse have non-null ids, because tokens from split are never null.
        return 31 * groupId.hashCode() + artifactId.hashCode();
    }

    /**
     * Equal when group and artifact ids match and the versions are both null or equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ArtifactCoordinate)) {
            return false;
        } else {
            final ArtifactCoordinate ac = (ArtifactCoordinate) obj;
            if (version == null) {
                if (groupId.equals(ac.groupId)
                        && artifactId.equals(ac.artifactId)
                        && ac.version == null) {
                    return true;
                }
            } else {
                if ((groupId.equals(ac.groupId)
                    && artifactId.equals(ac.artifactId)
                    && version.equals(ac.version))) {
                    return true;
                }
            }
            return false;
        }
    }
}
