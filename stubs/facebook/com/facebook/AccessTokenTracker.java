// Stand-in for the Facebook SDK's AccessTokenTracker (com.facebook): told, from its creation on,
// when the signed-in token changes.
package com.facebook;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<WeakReference<AccessTokenTracker>> trackers = new ArrayList<>();

    protected AccessTokenTracker() {
        trackers.add(new WeakReference<>(this));
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    static void notifyAll(AccessToken old, AccessToken current) {
        for (WeakReference<AccessTokenTracker> ref : new ArrayList<>(trackers)) {
            AccessTokenTracker tracker = ref.get();
            if (tracker == null) trackers.remove(ref);
            else tracker.onCurrentAccessTokenChanged(old, current);
        }
    }
}
