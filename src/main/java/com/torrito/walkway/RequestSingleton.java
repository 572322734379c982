/*
 * Lazily builds one Volley RequestQueue on the first getInstance call and returns it on every
 * later call. The method is synchronized, so concurrent first calls cannot create two queues. The
 * queue is built on the application context, so it does not keep an Activity alive.
 */
package com.torrito.walkway;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, made on the application context.
 */
public class RequestSingleton {
    private static RequestSingleton mInstance;
    private RequestQueue mRequestQueue;

    private RequestSingleton(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * After the first call, the context argument is ignored.
     */
    public static synchronized RequestSingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestSingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
