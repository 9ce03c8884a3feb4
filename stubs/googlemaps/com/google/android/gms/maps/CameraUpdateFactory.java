// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps): the camera moves
// the app makes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(current -> new CameraPosition(latLng, zoom));
    }

    /**
     * Centres on the bounds, at the zoom that fits them into a 256-pixel square (the stand-in has
     * no map pixels, so padding changes nothing).
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return new CameraUpdate(current -> {
            LatLng sw = bounds.southwest, ne = bounds.northeast;
            LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            double span = Math.max(Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude), 1e-6);
            double zoom = Math.log(360 / span) / Math.log(2);
            return new CameraPosition(centre, (float) Math.max(2, Math.min(21, zoom)));
        });
    }
}
