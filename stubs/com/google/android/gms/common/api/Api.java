// Stand-in for Google Play services (com.google.android.gms.common.api.Api): an API a
// GoogleApiClient can be built with.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;
    private final boolean accountRequired;

    /**
     * @param accountRequired true when the API only connects with a signed-in account
     */
    public Api(String name, boolean accountRequired) {
        this.name = name;
        this.accountRequired = accountRequired;
    }

    boolean isAccountRequired() {
        return accountRequired;
    }

    @Override
    public String toString() {
        return name;
    }
}
