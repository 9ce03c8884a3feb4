// Stand-in for the Facebook SDK's ProfileTracker (com.facebook): told, from its creation on, when
// the signed-in profile changes.
package com.facebook;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
    private static final List<WeakReference<ProfileTracker>> trackers = new ArrayList<>();

    protected ProfileTracker() {
        trackers.add(new WeakReference<>(this));
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    static void notifyAll(Profile old, Profile current) {
        for (WeakReference<ProfileTracker> ref : new ArrayList<>(trackers)) {
            ProfileTracker tracker = ref.get();
            if (tracker == null) trackers.remove(ref);
            else tracker.onCurrentProfileChanged(old, current);
        }
    }
}
