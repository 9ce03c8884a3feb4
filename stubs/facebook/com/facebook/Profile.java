// Stand-in for the Facebook SDK's Profile (com.facebook): the signed-in account's id and name.
package com.facebook;

public final class Profile {
    private static Profile current;

    private final String id;
    private final String name;

    Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    static void setCurrent(Profile profile) {
        Profile old = current;
        current = profile;
        ProfileTracker.notifyAll(old, profile);
    }

    @Override
    public String toString() {
        return "Profile(" + id + ", " + name + ")";
    }
}
