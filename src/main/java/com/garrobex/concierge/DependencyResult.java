package com.garrobex.concierge;

/**
 * The outcome of a dependency verification by {@link ConciergeManager}: satisfied when every
 * module this app needs is provided by an installed, enabled and recent enough infrastructure
 * package, and the common infrastructure holds its essential permissions.
 */
public final class DependencyResult {
    private final boolean satisfied;

    DependencyResult(boolean satisfied) {
        this.satisfied = satisfied;
    }

    public boolean isSatisfied() {
        return satisfied;
    }
}
