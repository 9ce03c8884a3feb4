package th.go.obvivex.app.library.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds the map and hands touches on an open info window to the views inside it. The map only
 * shows an info window as a picture of its view, so without this the window's own views never
 * get a touch. The window stands centred above its marker, bottomOffsetPixels (the pin's height)
 * over the marker's point.
 */
public class MapWrapperLayout extends RelativeLayout {

    // Google Maps' world is 256 dp wide at zoom 0 and doubles with each zoom level.
    private static final double WORLD_DP = 256;

    private GoogleMap map;
    private int bottomOffsetPixels;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Must be called with the map before touches can reach an info window. */
    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }

    /** Called from the info window adapter with the marker whose window opens and its view. */
    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
        // The view is never attached to a window, so it is measured and laid out here to know its
        // size and to let its children find which one is touched.
        if (infoWindow != null) {
            infoWindow.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            infoWindow.layout(0, 0, infoWindow.getMeasuredWidth(), infoWindow.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (map != null && marker != null && infoWindow != null) {
            float[] point = toScreen(marker.getPosition());
            float left = point[0] - infoWindow.getWidth() / 2f;
            float top = point[1] - bottomOffsetPixels - infoWindow.getHeight();
            MotionEvent copy = MotionEvent.obtain(ev);
            copy.offsetLocation(-left, -top);
            boolean inside = copy.getX() >= 0 && copy.getX() < infoWindow.getWidth()
                    && copy.getY() >= 0 && copy.getY() < infoWindow.getHeight();
            if (inside) {
                handled = infoWindow.dispatchTouchEvent(copy);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A touch elsewhere on the map closes the window.
                marker = null;
                infoWindow = null;
            }
            copy.recycle();
        }
        // The map still gets the touch when the window did not take it.
        return handled || super.dispatchTouchEvent(ev);
    }

    /** Where position lies in this layout, by the map's Mercator projection around its camera. */
    private float[] toScreen(LatLng position) {
        CameraPosition camera = map.getCameraPosition();
        double worldPx = WORLD_DP * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        double dx = (mercatorX(position) - mercatorX(camera.target)) * worldPx;
        double dy = (mercatorY(position) - mercatorY(camera.target)) * worldPx;
        return new float[]{(float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 + dy)};
    }

    private static double mercatorX(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double mercatorY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
