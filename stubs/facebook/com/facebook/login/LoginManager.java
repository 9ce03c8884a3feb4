// Stand-in for the Facebook SDK's LoginManager (com.facebook.login): signs in the account of the
// Java system property "facebook.account" (a JSON object {"id","name","email","picture"}); with no
// such setting the sign-in is cancelled, and a setting that is no JSON object is an error.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public final class LoginManager {
    /** The setting that names the account a sign-in gives. */
    public static final String ACCOUNT_PROPERTY = "facebook.account";

    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {}

    public static LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /** The last callback registered is the one a sign-in answers. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Answers the registered callback on the main thread, after the current work. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(this::finishLogIn);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void finishLogIn() {
        String setting = System.getProperty(ACCOUNT_PROPERTY, "").trim();
        if (setting.isEmpty()) {
            if (callback != null) callback.onCancel();
            return;
        }
        JSONObject account;
        try {
            account = new JSONObject(setting);
        } catch (JSONException e) {
            if (callback != null) callback.onError(new FacebookException(ACCOUNT_PROPERTY + " is not a JSON object: " + e.getMessage()));
            return;
        }
        AccessToken token = new AccessToken(account);
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) callback.onSuccess(new LoginResult(token));
    }
}
