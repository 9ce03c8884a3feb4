// Stand-in for Play services' LocationSettingsRequest (com.google.android.gms.location): what a
// settings check is about; the stand-in SettingsApi reports every check satisfied, so nothing of
// it is kept.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {}

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
