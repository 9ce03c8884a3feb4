// Stand-in for Google Maps' MapView (com.google.android.gms.maps): a plain placeholder view that
// lists its stand-in GoogleMap's camera and markers as text.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final TextView label;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, new GoogleMap());
    }

    MapView(Context context, GoogleMap map) {
        this(context, null, map);
    }

    private MapView(Context context, AttributeSet attrs, GoogleMap map) {
        super(context, attrs);
        this.map = map;
        setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        label = new TextView(context);
        label.setTextColor(Color.DKGRAY);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        map.onChange = () -> label.setText(map.describe());
        map.onChange.run();
    }

    /** Lifecycle forwarding: the stand-in has nothing to create. */
    public void onCreate(Bundle savedInstanceState) {}

    /** Lifecycle forwarding: the stand-in has nothing to resume. */
    public void onResume() {}

    /** Lifecycle forwarding: the stand-in has nothing to pause. */
    public void onPause() {}

    /** Lifecycle forwarding: the stand-in has nothing to release. */
    public void onDestroy() {}

    /** Hands the map to callback on the main thread, after the current work. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
