// Stand-in for Google Play services (com.google.android.gms.common.api.Result): the outcome of a
// call to a stand-in API.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
