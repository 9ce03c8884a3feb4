// Stand-in for Play services' FusedLocationProviderClient (com.google.android.gms.location): the
// app only declares a field of this type and calls nothing on it.
package com.google.android.gms.location;

public final class FusedLocationProviderClient {
    private FusedLocationProviderClient() {}
}
