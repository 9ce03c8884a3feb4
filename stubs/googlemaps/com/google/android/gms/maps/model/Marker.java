// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model): one marker kept by a
// stand-in GoogleMap, with its position, title, snippet and icon.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    /** The drawable resource id of the icon, 0 for a bitmap icon or none. */
    public int getIconResourceId() { return icon == null ? 0 : icon.resourceId; }

    /** No call in the app sets a tag, so there is none. */
    public Object getTag() { return null; }

    /** Opens this marker's info window on its map (see GoogleMap.getShownInfoWindow). */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    @Override
    public String toString() {
        return "Marker(" + title + " at " + position + ")";
    }
}
