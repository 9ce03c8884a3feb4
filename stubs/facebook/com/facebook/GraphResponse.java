// Stand-in for the Facebook SDK's GraphResponse (com.facebook): the answer to a stand-in
// GraphRequest.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + object + "}";
    }
}
