// Stand-in for Play services' LocationRequest (com.google.android.gms.location): the accuracy and
// intervals a location request asks for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;
    private long interval;
    private long fastestInterval;

    private LocationRequest() {}

    /**
     * Fields stay zero here; Play services defaults to balanced-power priority and a one-hour
     * interval.
     */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    public int getPriority() { return priority; }

    public void setPriority(int priority) { this.priority = priority; }

    public long getInterval() { return interval; }

    public void setInterval(long millis) { interval = millis; }

    public long getFastestInterval() { return fastestInterval; }

    public void setFastestInterval(long millis) { fastestInterval = millis; }
}
