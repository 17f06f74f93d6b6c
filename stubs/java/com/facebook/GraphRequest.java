// Stand-in for the Facebook SDK 4.x GraphRequest (com.facebook): a Graph API call. There is no Graph API
// here and nobody is signed in, so an executed request completes with no data.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final Runnable onCompleted;
    private Bundle parameters = new Bundle();

    private GraphRequest(Runnable onCompleted) {
        this.onCompleted = onCompleted;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(() -> callback.onCompleted(null, new GraphResponse()));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(() -> callback.onCompleted(null, new GraphResponse()));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(onCompleted);
    }
}
