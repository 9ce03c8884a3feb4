// Stand-in for the Facebook SDK's GraphRequest (com.facebook): a "me" request answered from the
// account the access token was signed in with (the facebook.account setting), with the fields
// asked for in the "fields" parameter (id and name when none is given).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread, after the current work. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = answer();
            callback.onCompleted(me, new GraphResponse(me));
        });
    }

    /** A field "picture" set to a URL string is answered as {"data":{"url":...}}. */
    private JSONObject answer() {
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String name = field.trim().split("[.(]", 2)[0];
                Object value = accessToken.account.opt(name);
                if (value == null) continue;
                if (name.equals("picture") && value instanceof String) {
                    value = new JSONObject().put("data", new JSONObject().put("url", value));
                }
                me.put(name, value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
