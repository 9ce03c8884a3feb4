// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): draws no map; it keeps the
// markers, camera, info window, adapter and listeners, so a run can read them and fire them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    // reasons handed to OnCameraMoveStartedListener
    private static final int REASON_GESTURE = 1;
    private static final int REASON_API_ANIMATION = 2;
    private static final int REASON_DEVELOPER_ANIMATION = 3;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraMoveCanceledListener onCameraMoveCanceledListener;
    private OnCameraIdleListener onCameraIdleListener;
    private Marker infoWindowMarker;
    private View infoWindow;
    /** Set by the MapView that shows this map, to redraw its placeholder. */
    Runnable onChange;

    GoogleMap() {}

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        infoWindow = null;
        changed();
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update.move.from(cameraPosition), REASON_DEVELOPER_ANIMATION);
    }

    /** Moves at once, as moveCamera does: the stand-in has nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveTo(update.move.from(cameraPosition), REASON_DEVELOPER_ANIMATION);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        onCameraMoveCanceledListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    // ---- for a run (a test or the start command) to read and drive the map ----

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The view the info window adapter gave for the open info window; null without adapter. */
    public View getShownInfoWindow() {
        return infoWindow;
    }

    /**
     * Opens marker's info window: the adapter's getInfoWindow, else its getInfoContents; with
     * neither, the default window, which a marker without a title does not get.
     */
    public void showInfoWindow(Marker marker) {
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) view = infoWindowAdapter.getInfoContents(marker);
        }
        if (view == null && marker.getTitle() == null) return;
        infoWindowMarker = marker;
        infoWindow = view;
        changed();
    }

    /** A tap on a marker: the camera centres on it and its info window opens. */
    public void performMarkerClick(Marker marker) {
        moveTo(new CameraPosition(marker.getPosition(), cameraPosition.zoom), REASON_API_ANIMATION);
        showInfoWindow(marker);
    }

    /** A tap on marker's info window, handed to the kept OnInfoWindowClickListener. */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    /** The user drags the map until its centre is target. */
    public void performCameraMove(LatLng target) {
        moveTo(new CameraPosition(target, cameraPosition.zoom), REASON_GESTURE);
    }

    private void moveTo(CameraPosition position, int reason) {
        if (onCameraMoveStartedListener != null) onCameraMoveStartedListener.onCameraMoveStarted(reason);
        cameraPosition = position;
        if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        changed();
    }

    private void changed() {
        if (onChange != null) onChange.run();
    }

    /** What the placeholder view shows: the camera, then one line a marker. */
    String describe() {
        StringBuilder text = new StringBuilder("Map: ").append(cameraPosition);
        for (Marker marker : markers) {
            text.append('\n').append(marker == infoWindowMarker ? "* " : "- ").append(marker.getPosition().latitude)
                    .append(',').append(marker.getPosition().longitude).append(' ').append(marker.getTitle());
        }
        return text.toString();
    }
}
