// Stand-in for the Facebook Android SDK 3.x graph Request. No session ever opens here, so every
// request completes on the main thread with a FacebookRequestError and no graph object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.callback = callback;
    }

    public static void executeBatchAsync(List<Request> requests) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (final Request request : requests) {
            if (request.callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.callback.onCompleted(new Response(new FacebookRequestError(-1, "No open session")));
                    }
                });
            }
        }
    }
}
