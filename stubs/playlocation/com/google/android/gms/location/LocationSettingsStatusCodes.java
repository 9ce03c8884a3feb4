// Stand-in for Play services' LocationSettingsStatusCodes (com.google.android.gms.location): the
// status codes of a settings check.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    private LocationSettingsStatusCodes() {}

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8668;
}
