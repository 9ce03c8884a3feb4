// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid): the push token of this
// installation, made once and kept in the app's SharedPreferences file "firebase_instance_id".
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY = "token";
    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {}

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    /**
     * Unlike Firebase, which gives null until a token is ready, this never returns null.
     */
    public synchronized String getToken() {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY, token).apply();
        }
        return token;
    }
}
