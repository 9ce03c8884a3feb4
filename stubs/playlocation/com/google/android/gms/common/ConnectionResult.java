// Stand-in for Play services' ConnectionResult (com.google.android.gms.common): handed to
// OnConnectionFailedListener, which the stand-in GoogleApiClient never calls (it always connects).
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {}
}
