// Stand-in for the Facebook SDK's AccessToken (com.facebook): the token of the account the
// stand-in LoginManager signed in; it carries that account for GraphRequest to answer from.
package com.facebook;

import org.json.JSONObject;

import java.util.UUID;

public final class AccessToken {
    private static AccessToken current;

    final JSONObject account;
    private final String token = UUID.randomUUID().toString();

    /** Made by LoginManager for the account (the JSON object of the facebook.account setting). */
    public AccessToken(JSONObject account) {
        this.account = account;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Sets the signed-in token (null: signed out) and its Profile, and tells the trackers. */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        AccessTokenTracker.notifyAll(old, token);
        Profile.setCurrent(token == null ? null : new Profile(token.account.optString("id"), token.account.optString("name")));
    }

    @Override
    public String toString() {
        return "AccessToken(" + token + " of " + account.optString("id") + ")";
    }
}
